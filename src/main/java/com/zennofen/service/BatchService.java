package com.zennofen.service;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.dao.BatchDao;
import com.zennofen.dao.BatchElementDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.AbstractBatch;
import com.zennofen.domain.AbstractBatchElement;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.AddGroupTemplate;
import com.zennofen.domain.Batch;
import com.zennofen.domain.BatchElement;
import com.zennofen.domain.BatchStatus;
import com.zennofen.domain.Currency;
import com.zennofen.domain.ExportedFile;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.PaymentGroupInformationModelTemplate;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.PeerBankAccountGroupMembership;
import com.zennofen.domain.ReconciliationStatus;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.license.FeatureManager;
import com.zennofen.sepa.SepaExporter;
import com.zennofen.sepa.TransactionLimitExceededException;

import jakarta.persistence.EntityManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What direct debit and credit transfer batches have in common: making their transactions from a group
 * of peer bank accounts (within the licence's batch limit), copying batches and transactions, their own
 * bank account, their other parties in the address book, totals and the payment groups of exported files.
 *
 * @param <B> the kind of batch
 * @param <E> the kind of its transactions
 */
public abstract class BatchService<B extends AbstractBatch & TransactionBatch<E>,
		E extends AbstractBatchElement & BatchElement<B>> {

	/**
	 * Fields that copyFields leaves out: identity, the batch link, message and transaction
	 * identifications, status, exports and reconciliation. The copy keeps its new instance's own
	 * values for these instead of sharing them.
	 */
	private static final Set<String> NOT_COPIED = Set.of("id", "batch", "msgId", "creDtTm", "status", "visibility",
			"exportedFiles", "entries", "pmtInfId", "endToEndId", "reconciliationStatus");
	/** The leading words with a digit (and a two-letter word after them, as in 1012 AB), then the city */
	private static final Pattern POSTAL_CODE_AND_CITY = Pattern.compile("(\\S*\\d\\S*(?:\\s+(?:\\S*\\d\\S*|[A-Z]{2}))*)\\s+(.+)");

	protected final BatchDao<B, E> batchDao;

	protected final BatchElementDao<E, B> elementDao;

	private final Class<E> elementClass;

	@Inject
	protected Provider<EntityManager> em;

	@Inject
	protected OwnBankAccountDao ownBankAccountDao;

	@Inject
	protected PeerBankAccountDao peerBankAccountDao;

	@Inject
	private FeatureManager featureManager;

	protected BatchService(final BatchDao<B, E> batchDao, final BatchElementDao<E, B> elementDao,
			final Class<E> elementClass) {
		this.batchDao = batchDao;
		this.elementDao = elementDao;
		this.elementClass = elementClass;
	}

	/** The IBAN of the own bank account as a transaction was imported with it */
	protected abstract String ownIban(E element);

	/** The IBAN of the transaction's other party (debtor of a direct debit, creditor of a credit transfer) */
	protected abstract String peerIban(E element);

	/** The name of the property holding {@link #peerIban} */
	protected abstract String peerIbanProperty();

	/** Copies the other party's data from the address book; with onlyBlank only where the transaction has none */
	protected abstract void copyPeer(E element, PeerBankAccount peer, boolean onlyBlank);

	/** A new address book entry with the data of the transaction's other party */
	protected abstract PeerBankAccount toPeer(E element);

	/** The transaction history of the peer bank account for this kind of transaction */
	protected abstract Set<E> history(PeerBankAccount peer);

	protected abstract void setExecutionDate(E element, LocalDate date);

	/** The new transaction for a group member, not yet in a batch; null where the member gets none */
	protected abstract E newElement(PeerBankAccountGroupMembership membership, LocalDate date, B batch);

	/** Adds a transaction for each member of the template's group on the template's date */
	public void addTransactionsForGroupTemplate(final B batch, final AddGroupTemplate template,
			final AtomicReference<Boolean> limitReached) {
		addTransactions(batch, template.getGroup(), template.getExecutionDate(), limitReached);
	}

	/**
	 * Adds a transaction for each member of the group that has an amount for this kind, stores them and
	 * links them to the members' history. Stops, setting limitReached, where the licence's batch limit is
	 * reached.
	 */
	@Transactional
	public List<E> addTransactions(final B batch, final PeerBankAccountGroup group, final LocalDate date,
			final AtomicReference<Boolean> limitReached) {
		final EntityManager em = this.em.get();
		batch.getEntries().size(); // loaded before the new transactions are stored
		final B managed = em.merge(batch);
		final List<E> added = new ArrayList<>();
		// Members are sorted by id so transactions come in a fixed order, and the batch limit
		// always cuts off the same members.
		final List<PeerBankAccountGroupMembership> members = em.find(PeerBankAccountGroup.class, group.getId())
				.getGroupMemberships().stream().sorted(Comparator.comparingLong(PeerBankAccountGroupMembership::getId))
				.collect(Collectors.toList());
		for (final PeerBankAccountGroupMembership member : members) {
			final E element = newElement(member, date, managed);
			if (null == element) {
				continue;
			}
			// Checked only after newElement gives a transaction, so members without one never stop
			// the loop. The element that hits the limit is dropped without being stored.
			// limitReached is only ever set to true, never reset.
			if (featureManager.isBatchLimitReached(managed)) {
				limitReached.set(true);
				break;
			}
			element.setBatch(managed);
			element.createEndToEndId();
			elementDao.setDefaults(element);
			em.persist(element);
			history(member.getPeerBankAccount()).add(element);
			added.add(element);
		}
		// merge returns a different instance only for a detached batch. The caller's copy then
		// gets the new transactions too, so both match. From createBatch the batch is already
		// managed, so merge returns it and this is skipped.
		if (managed != batch) {
			batch.getEntries().addAll(added);
		}
		return added;
	}

	/** A new stored batch for the own bank account with the transactions for the group's members */
	@Transactional
	public B createBatch(final OwnBankAccount ownBankAccount, final PeerBankAccountGroup group, final LocalDate date,
			final AtomicReference<Boolean> limitReached) {
		final B batch = batchDao.newInstance();
		batch.copyOwnBankAccount(ownBankAccount);
		batch.setDescription(group.getName());
		// Persisted first so that the merge in addTransactions returns this same instance and its
		// entries get the transactions.
		em.get().persist(batch);
		addTransactions(batch, group, date, limitReached);
		return batch;
	}

	/** A stored draft copy of the batch with copies of its transactions */
	@Transactional
	public B cloneBatch(final B batch) {
		final B copy = newBatchLike(batch);
		for (final E element : batch.getEntries()) {
			copyElement(element).setBatch(copy);
		}
		em.get().persist(copy);
		return copy;
	}

	/**
	 * Moves the reversed transactions of the batch, as copies collected or executed as soon as the defaults
	 * say, into a new batch, and marks them rescheduled.
	 *
	 * @return the new batch, or null where no transaction was reversed
	 */
	@Transactional
	public B rescheduleReversed(final B batch) {
		final B managed = em.get().merge(batch);
		final List<E> reversed = managed.getEntries().stream()
				.filter(e -> e.getReconciliationStatus() == ReconciliationStatus.REVERSED).collect(Collectors.toList());
		if (reversed.isEmpty()) {
			return null;
		}
		final B copy = newBatchLike(managed);
		for (final E element : reversed) {
			final E newElement = copyElement(element);
			// Cleared so that setDefaults, called once the copy is in the new batch, chooses the
			// execution date.
			setExecutionDate(newElement, null);
			newElement.setBatch(copy);
			elementDao.setDefaults(newElement);
			// Only REVERSED transactions are picked up, so after this a second call does not
			// reschedule them again.
			element.setReconciliationStatus(ReconciliationStatus.RESCHEDULED);
		}
		em.get().persist(copy);
		return copy;
	}

	/** A new draft batch with the own bank account data and description of the given one */
	protected B newBatchLike(final B batch) {
		return copyFields(batch, batchDao.newInstance());
	}

	/** A new transaction with the data of the given one, without batch, identifications and reconciliation */
	protected E copyElement(final E element) {
		final E copy = copyFields(element, elementDao.newInstance());
		// endToEndId is in NOT_COPIED, so the copy needs an identification of its own.
		copy.createEndToEndId();
		return copy;
	}

	/**
	 * Walks from the runtime class up to, but not including, AbstractModelObject, so fields
	 * declared there or above are never copied. The loop only ends there, so T must extend it.
	 * "to" must be of from's class or a subclass, or field.set throws. The copy is shallow: a
	 * copied collection or entity field is the same instance in both objects.
	 */
	private static <T> T copyFields(final T from, final T to) {
		for (Class<?> c = from.getClass(); c != AbstractModelObject.class; c = c.getSuperclass()) {
			for (final Field field : c.getDeclaredFields()) {
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) == 0
						&& !NOT_COPIED.contains(field.getName()) && !field.getName().startsWith("_")) {
					field.setAccessible(true);
					try {
						field.set(to, field.get(from));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return to;
	}

	/** Copies the own bank account named by the batch's transactions, or else the only one, into the batch */
	@Transactional
	public void updateOwnBankAccount(final TransactionBatch<E> batch) {
		updateOwnBankAccount(batch, batch.getEntries().stream());
	}

	/** Copies the own bank account named by the transaction, or else the only one, into its batch */
	public void updateOwnBankAccount(final E element) {
		updateOwnBankAccount(element.getBatch(), Stream.of(element));
	}

	@Transactional
	protected void updateOwnBankAccount(final TransactionBatch<E> batch, final Stream<E> elements) {
		// The stream is lazy: lookups stop at the first transaction whose own IBAN is known.
		OwnBankAccount account = elements.map(e -> ownBankAccountDao.getByIban(ownIban(e))).filter(Objects::nonNull)
				.findFirst().orElse(null);
		// Falls back only when exactly one own bank account exists. With none or several and no
		// match, the batch is left as it is.
		if (null == account && ownBankAccountDao.countAll() == 1) {
			account = ownBankAccountDao.findAll().get(0);
		}
		if (null != account) {
			batch.copyOwnBankAccount(account);
			em.get().merge(batch);
		}
	}

	/** Fills in the other party's missing data from the address book entry with its IBAN */
	public void fillInElement(final E element) {
		final PeerBankAccount peer = peerBankAccountDao.getByIban(peerIban(element));
		if (null != peer) {
			copyPeer(element, peer, true);
		}
	}

	/** The address book entry of the transaction's other party, stored first if there is none; null without IBAN */
	@Transactional
	public PeerBankAccount importPeer(final E element) {
		final String iban = AddressBookNormalizationService.normalize(peerIban(element));
		if (null == iban) {
			return null;
		}
		PeerBankAccount peer = peerBankAccountDao.getByIban(iban);
		if (null == peer) {
			peer = toPeer(element);
			// The entry holds the normalized IBAN, the form it is looked up by.
			peer.setIban(iban);
			em.get().persist(peer);
		}
		return peer;
	}

	/** Sets the account's history of this kind to the stored transactions with its IBAN */
	public void rebuildHistory(final PeerBankAccount peer) {
		final Set<E> history = history(peer);
		// Cleared first so transactions no longer carrying the IBAN drop out. If the IBAN
		// normalizes to null, the history stays empty.
		history.clear();
		final String iban = AddressBookNormalizationService.normalize(peer.getIban());
		if (null != iban) {
			// Matches both the normalized and the stored spelling of the IBAN. The query relies on
			// the entity name being the simple class name, JPA's default.
			history.addAll(em.get()
					.createQuery("SELECT t FROM " + elementClass.getSimpleName() + " t WHERE t." + peerIbanProperty()
							+ " IN :ibans", elementClass)
					.setParameter("ibans", List.of(iban, peer.getIban())).getResultList());
		}
	}

	/** The rounded amounts of the batch's transactions, summed per currency */
	public Map<Currency, BigDecimal> getTotalBatchAmount(final Batch<?, ?> batch) {
		return sum(batch.getEntries().stream().map(e -> (BatchElement<?>) e).collect(Collectors.toList()),
				BatchElement::getInstdAmt_Ccy, BatchElement::getInstdAmtRounded);
	}

	/** Sums the amounts per currency (euro where none is given); missing amounts are left out */
	public static <T> Map<Currency, BigDecimal> sum(final Collection<T> items, final Function<T, Currency> currency,
			final Function<T, BigDecimal> amount) {
		// A TreeMap keeps the totals in Currency's natural order. For example, 10.00 EUR, 5.50
		// without currency, 3.00 CHF and a null amount give EUR 15.50 and CHF 3.00.
		final Map<Currency, BigDecimal> totals = new TreeMap<>();
		for (final T item : items) {
			if (null != amount.apply(item)) {
				totals.merge(Objects.requireNonNullElse(currency.apply(item), Currency.EUR), amount.apply(item),
						BigDecimal::add);
			}
		}
		return totals;
	}

	/** The totals as text, e.g. "1,234.50 EUR, 10.00 CHF"; zero euro where there are none */
	public String getTotalAmountString(final Map<Currency, BigDecimal> totals) {
		final Map<Currency, BigDecimal> shown = null == totals || totals.isEmpty() ? Map.of(Currency.EUR, BigDecimal.ZERO)
				: totals;
		return shown.entrySet().stream().map(total -> {
			// A new format for each currency because the fraction digits differ. Separators follow
			// the default locale, and rounding is NumberFormat's half-even, so 0.125 with two
			// digits shows as 0.12.
			final NumberFormat format = NumberFormat.getNumberInstance();
			format.setMinimumFractionDigits(total.getKey().getDefaultFractionDigits());
			format.setMaximumFractionDigits(total.getKey().getDefaultFractionDigits());
			return format.format(total.getValue()) + " " + total.getKey();
		}).collect(Collectors.joining(", "));
	}

	/** The payment information groups (PmtInf) of an exported SEPA file; none where it cannot be read */
	public List<PaymentGroupInformationModelTemplate> getPaymentGroups(final ExportedFile file) {
		final List<PaymentGroupInformationModelTemplate> groups = new ArrayList<>();
		if (null == file || null == file.getContent()) {
			return groups;
		}
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Needed for getElementsByTagNameNS. Without namespace awareness, elements have no
			// local name to match.
			factory.setNamespaceAware(true);
			// Any DOCTYPE makes parse throw, and that file then gives an empty list.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final NodeList pmtInfs = factory.newDocumentBuilder().parse(new ByteArrayInputStream(file.getContent()))
					.getElementsByTagNameNS("*", "PmtInf");
			for (int i = 0; i < pmtInfs.getLength(); i++) {
				final Element pmtInf = (Element) pmtInfs.item(i);
				final PaymentGroupInformationModelTemplate group = new PaymentGroupInformationModelTemplate();
				group.setPmtInfId(text(pmtInf, "PmtInfId"));
				// Direct debits hold ReqdColltnDt, credit transfers ReqdExctnDt.
				final String date = StringUtils.defaultIfBlank(text(pmtInf, "ReqdColltnDt"), text(pmtInf, "ReqdExctnDt"));
				// Keeps the date part of a date-time such as yyyy-MM-ddThh:mm:ss. A text shorter
				// than ten characters throws, which empties the whole list.
				group.setExecutionDate(null == date ? null : LocalDate.parse(date.substring(0, 10)));
				group.setSeqTp(text(pmtInf, "SeqTp"));
				group.setLclInstrm(text(pmtInf, "LclInstrm"));
				final NodeList amounts = pmtInf.getElementsByTagNameNS("*", "InstdAmt");
				BigDecimal ctrlSum = BigDecimal.ZERO;
				for (int j = 0; j < amounts.getLength(); j++) {
					ctrlSum = ctrlSum.add(new BigDecimal(amounts.item(j).getTextContent().trim()));
				}
				// NbOfTxs and CtrlSum are counted from the InstdAmt elements, not read from the
				// file. The currency is taken from the first amount.
				group.setNbOfTxs(amounts.getLength());
				group.setCtrlSum(ctrlSum);
				if (amounts.getLength() > 0) {
					group.setCcy(((Element) amounts.item(0)).getAttribute("Ccy"));
				}
				groups.add(group);
			}
		} catch (Exception e) {
			// Any failure gives no groups at all, never a partial list.
			groups.clear();
		}
		return groups;
	}

	private static String text(final Element parent, final String name) {
		final NodeList nodes = parent.getElementsByTagNameNS("*", name);
		// Takes the first match among all descendants in document order, not only direct children.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * The transactions that an export of the batch holds (no more than the licence lets one export hold), with
	 * their end to end identifications and the batch's missing values set.
	 *
	 * @param account the batch's own bank account, whose transaction limits are checked where asked
	 */
	protected List<E> exportedEntries(final B batch, final OwnBankAccount account, final boolean useTransactionLimits)
			throws TransactionLimitExceededException {
		// Runs first so the exported transactions carry the filled-in values.
		batch.setMissingValues();
		// The first getExportLimit transactions, copied out of the subList view. For example, 120
		// transactions with a limit of 100 give the first 100.
		final List<E> entries = new ArrayList<>(
				batch.getEntries().subList(0, Math.min(batch.getEntries().size(), featureManager.getExportLimit())));
		entries.forEach(BatchElement::createEndToEndId);
		// Limits are checked only when asked and an own bank account is known.
		if (useTransactionLimits && null != account) {
			SepaExporter.checkLimits(batch.getClass(), entries, account.getTransactionLimits());
		}
		return entries;
	}

	/** Records a file that the batch was exported to, named after its message identification, and marks it exported */
	protected ExportedSepaXmlFile addExportedFile(final B batch, final String extension, final byte[] content) {
		final ExportedSepaXmlFile file = new ExportedSepaXmlFile();
		// The batch must have a message identification. Characters other than letters, digits and
		// underscores become underscores: "MSG-1/2" with ".xml" gives "MSG_1_2.xml".
		file.setName(batch.getMsgId().replaceAll("\\W", "_") + extension);
		file.setContent(content);
		file.setCreDtTm(LocalDateTime.now());
		batch.getExportedFiles().add(file);
		batch.setStatus(BatchStatus.EXPORTED);
		return file;
	}

	/** Whether the batch's own bank account leaves the BICs out */
	protected boolean omitBic(final B batch) {
		final OwnBankAccount account = ownBankAccountDao.getByIban(batch.getAcct_Id_IBAN());
		return null != account && account.isOmitBicInSepaPayments();
	}

	protected static boolean isPositive(final BigDecimal amount) {
		return null != amount && amount.signum() > 0;
	}

	/** Sets the value unless onlyBlank is set and the current one is not blank */
	protected static <T> void fill(final T current, final T value, final Consumer<T> setter, final boolean onlyBlank) {
		// Only null or a blank string counts as blank. Any other non-null value stays when
		// onlyBlank is set.
		if (!onlyBlank || null == current || current instanceof String s && s.isBlank()) {
			setter.accept(value);
		}
	}

	/** Postal code and city from an address line "postal code city"; the postal code is null where it has no digit */
	protected static String[] splitPostalCodeAndCity(final String line) {
		final String trimmed = StringUtils.trimToNull(line);
		final Matcher m = POSTAL_CODE_AND_CITY.matcher(StringUtils.defaultString(trimmed));
		// "1012 AB Amsterdam" gives "1012 AB" and "Amsterdam". "Amsterdam" gives null and
		// "Amsterdam". A null or blank line gives two nulls.
		return m.matches() ? new String[] { m.group(1), m.group(2) } : new String[] { null, trimmed };
	}

	/** The address line "postal code city" */
	protected static String joinPostalCodeAndCity(final String postalCode, final String city) {
		// (null, "Amsterdam") gives "Amsterdam", and two nulls give null.
		return StringUtils.trimToNull(StringUtils.defaultString(postalCode) + " " + StringUtils.defaultString(city));
	}
}
