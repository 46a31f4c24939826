package com.zennofen.reconciliation;

import static com.zennofen.domain.ReconciliationStatus.ERROR;
import static com.zennofen.domain.ReconciliationStatus.NONE;
import static com.zennofen.domain.ReconciliationStatus.OK;
import static com.zennofen.domain.ReconciliationStatus.RESCHEDULED;
import static com.zennofen.domain.ReconciliationStatus.REVERSED;
import static com.zennofen.domain.ReconciliationStatus.REVERSED_OK;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.AbstractBatchElement;
import com.zennofen.domain.BankStatementEntry;
import com.zennofen.domain.BankStatementEntryType;
import com.zennofen.domain.Batch;
import com.zennofen.domain.BatchElement;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitMandateStatus;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.ReconciliationStatus;
import com.zennofen.service.AddressBookNormalizationService;
import com.zennofen.service.CreditTransferBatchService;
import com.zennofen.service.DirectDebitBatchService;
import com.zennofen.service.SepaMandateService;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Reconciles bank statement entries with the exported transactions. An entry is matched by its end to
 * end identification, or as a batch booking by its payment information or message identification. A
 * booking in the expected direction (credit for direct debits, debit for credit transfers) of the
 * transactions' total makes them OK; one of another total is an ERROR; a reversal or return makes them
 * REVERSED. A confirmed first collection activates its mandate, a returned one leaves it new.
 */
public class ReconciliationService {

	@Inject
	private Provider<EntityManager> em;

	@Inject
	private DirectDebitBatchService directDebitBatchService;

	@Inject
	private CreditTransferBatchService creditTransferBatchService;

	@Inject
	private SepaMandateService mandateService;

	/** What rescheduling the reversed transactions of a batch gave */
	public static class RescheduleResult<B> {

		public long nrTransactions;

		public long nrBatches;

		/** The new batch; null where nothing was rescheduled */
		public B batch;
	}

	/** The statement identifications of the entries that are already stored for the same own bank account */
	public Set<String> getExistingStmtIds(final List<BankStatementEntry> entries, final List<OwnBankAccount> accounts) {
		final Set<String> ibans = ibans(accounts);
		return entries.stream().filter(e -> null != e.getStmtId() && ibans.contains(iban(e)))
				.map(e -> Map.entry(e.getStmtId(), iban(e))).distinct()
				.filter(key -> em.get().createQuery("SELECT COUNT(e) FROM BankStatementEntry e"
						+ " WHERE e.stmtId = :stmtId AND e.ownIban = :ownIban", Long.class)
						.setParameter("stmtId", key.getKey()).setParameter("ownIban", key.getValue())
						.getSingleResult() > 0)
				.map(Map.Entry::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Stores the entries for the own bank accounts, except those of the statements to skip.
	 *
	 * @param imported    gets the stored entries
	 * @param notImported gets the entries for accounts that are not own bank accounts
	 */
	@Transactional
	public void persist(final List<BankStatementEntry> entries, final List<BankStatementEntry> imported,
			final List<BankStatementEntry> notImported, final List<OwnBankAccount> accounts,
			final Set<String> stmtIdsToSkip) {
		final Set<String> ibans = ibans(accounts);
		for (final BankStatementEntry entry : entries) {
			if (stmtIdsToSkip.contains(entry.getStmtId())) {
				continue;
			}
			if (!ibans.contains(iban(entry))) {
				notImported.add(entry);
				continue;
			}
			entry.setOwnIban(iban(entry));
			em.get().persist(entry);
			imported.add(entry);
		}
	}

	/** Matches the stored entries with the transactions and sets the reconciliation status of both */
	@Transactional
	public void reconcile(final List<BankStatementEntry> entries) {
		for (final BankStatementEntry entry : entries) {
			final List<? extends AbstractBatchElement> transactions = findTransactions(entry);
			if (transactions.isEmpty()) {
				continue;
			}
			final String expected = transactions.get(0) instanceof CreditTransferInitiation ? "DBIT" : "CRDT";
			final boolean reversal = entry.isRvslInd() || StringUtils.isNotBlank(entry.getRtrInf_Rsn_Cd())
					|| null != entry.getCdtDbtInd() && !expected.equals(entry.getCdtDbtInd());
			final BigDecimal total = transactions.stream().map(AbstractBatchElement::getInstdAmtRounded)
					.filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
			final ReconciliationStatus status = reversal ? REVERSED
					: null != entry.getAmt() && entry.getAmt().abs().compareTo(total) == 0 ? OK : ERROR;
			entry.setReconciliationStatus(status);
			em.get().merge(entry);
			for (final AbstractBatchElement transaction : transactions) {
				final ReconciliationStatus current = Objects.requireNonNullElse(transaction.getReconciliationStatus(), NONE);
				if (status == OK ? current == NONE || current == ERROR
						: status == REVERSED ? current != RESCHEDULED && current != REVERSED_OK : current == NONE) {
					setStatus((BatchElement<?>) transaction, status);
				}
			}
		}
	}

	/** The direct debit or credit transfer with the entry's end to end identification, or null */
	public Object findTxByEndToEndId(final BankStatementEntry entry) {
		for (final Class<? extends AbstractBatchElement> kind : kinds(entry)) {
			final List<? extends AbstractBatchElement> found = find(kind, "endToEndId", entry.getEndToEndId());
			if (!found.isEmpty()) {
				return found.get(0);
			}
		}
		return null;
	}

	/**
	 * Sets the status of the transactions by hand.
	 *
	 * @param forceOverwrite also of those that have a status; otherwise only of the unreconciled ones
	 */
	@Transactional
	public <E extends BatchElement<?>> void setReconciliationStatus(final List<E> elements,
			final ReconciliationStatus status, final boolean forceOverwrite) {
		for (final E element : elements) {
			if (forceOverwrite || null == element.getReconciliationStatus() || NONE == element.getReconciliationStatus()) {
				setStatus(element, status);
			}
		}
	}

	/** Moves the reversed direct debits of the batch into a new batch */
	public RescheduleResult<DirectDebitBatch> reschedule(final DirectDebitBatch batch) {
		return result(directDebitBatchService.rescheduleReversed(batch));
	}

	/** Moves the reversed credit transfers of the batch into a new batch */
	public RescheduleResult<CreditTransferBatch> reschedule(final CreditTransferBatch batch) {
		return result(creditTransferBatchService.rescheduleReversed(batch));
	}

	private static <B extends Batch<?, ?>> RescheduleResult<B> result(final B batch) {
		final RescheduleResult<B> result = new RescheduleResult<>();
		if (null != batch) {
			result.batch = batch;
			result.nrBatches = 1;
			result.nrTransactions = batch.getEntries().size();
		}
		return result;
	}

	private void setStatus(final BatchElement<?> element, final ReconciliationStatus status) {
		element.setReconciliationStatus(status);
		final Object managed = em.get().merge(element);
		if (managed instanceof DirectDebitInitiation ddi && ddi.getSeqTp() == SequenceType1Code.FRST
				&& (status == OK || status == REVERSED)) {
			mandateService.updateStatus(List.of(ddi), DirectDebitMandateStatus.EXPORTED_FRST,
					status == OK ? DirectDebitMandateStatus.ACTIVE : DirectDebitMandateStatus.NEW, null);
		}
	}

	/** The transactions the entry books: by end to end, payment information or message identification */
	private List<? extends AbstractBatchElement> findTransactions(final BankStatementEntry entry) {
		for (final Class<? extends AbstractBatchElement> kind : kinds(entry)) {
			List<? extends AbstractBatchElement> found = "NOTPROVIDED".equals(entry.getEndToEndId()) ? List.of()
					: find(kind, "endToEndId", entry.getEndToEndId());
			if (found.isEmpty()) {
				found = find(kind, "pmtInfId", entry.getPmtInfId());
			}
			if (found.isEmpty()) {
				found = find(kind, "batch.msgId", entry.getMsgId());
			}
			if (!found.isEmpty()) {
				return found;
			}
		}
		return List.of();
	}

	private <T extends AbstractBatchElement> List<T> find(final Class<T> kind, final String path, final String value) {
		if (StringUtils.isBlank(value)) {
			return List.of();
		}
		return em.get().createQuery("SELECT t FROM " + kind.getSimpleName() + " t WHERE t." + path + " = :value"
				+ " ORDER BY t.id", kind).setParameter("value", value).getResultList();
	}

	private static List<Class<? extends AbstractBatchElement>> kinds(final BankStatementEntry entry) {
		return entry.getType() == BankStatementEntryType.SDD ? List.of(DirectDebitInitiation.class)
				: entry.getType() == BankStatementEntryType.SCT ? List.of(CreditTransferInitiation.class)
				: List.of(DirectDebitInitiation.class, CreditTransferInitiation.class);
	}

	private static Set<String> ibans(final List<OwnBankAccount> accounts) {
		return accounts.stream().map(a -> AddressBookNormalizationService.normalize(a.getIban()))
				.filter(Objects::nonNull).collect(Collectors.toSet());
	}

	private static String iban(final BankStatementEntry entry) {
		return AddressBookNormalizationService.normalize(entry.getOwnIban());
	}
}
