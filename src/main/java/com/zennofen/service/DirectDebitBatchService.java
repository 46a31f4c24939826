package com.zennofen.service;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.dao.DirectDebitBatchDao;
import com.zennofen.dao.DirectDebitInitiationDao;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroupMembership;

import com.zennofen.sepa.SepaExporter;
import com.zennofen.sepa.TransactionLimitExceededException;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.xml.bind.JAXBException;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Direct debit batches: a group member with a direct debit amount and a usable mandate is collected
 * from under that mandate, with the mandate's sequence type.
 */
public class DirectDebitBatchService extends BatchService<DirectDebitBatch, DirectDebitInitiation> {

	@Inject
	private Provider<SepaMandateService> mandateService;

	@Inject
	public DirectDebitBatchService(final DirectDebitBatchDao batchDao, final DirectDebitInitiationDao elementDao) {
		super(batchDao, elementDao, DirectDebitInitiation.class);
	}

	@Override
	protected DirectDebitInitiation newElement(final PeerBankAccountGroupMembership membership, final LocalDate date,
			final DirectDebitBatch batch) {
		if (!isPositive(membership.getDirectDebitAmount())) {
			return null;
		}
		DirectDebitMandate mandate = membership.getDirectDebitMandate();
		if (null == mandate || !SepaMandateService.isUsable(mandate)) {
			mandate = mandateService.get().findValidMandate(membership.getPeerBankAccount(), true,
					EnumSet.allOf(SequenceType1Code.class));
		}
		if (null == mandate) {
			return null;
		}
		final DirectDebitInitiation ddi = new DirectDebitInitiation();
		ddi.setInstdAmt(membership.getDirectDebitAmount());
		ddi.setInstdAmt_Ccy(membership.getDirectDebitCurrency());
		ddi.setRmtInf_Ustrd(membership.getDirectDebitRemittanceInformation());
		ddi.setReqdColltnDt(date);
		ddi.copyMandateInformation(mandate, true, omitBic(batch));
		return ddi;
	}

	/**
	 * Exports the batch as SEPA XML (pain.008.001.02), records the file in the batch, marks the batch exported and
	 * moves the mandates on. Nothing is stored where the transaction limits are passed.
	 *
	 * @param useTransactionLimits whether the transaction limits of the own bank account apply
	 */
	@Transactional(rollbackOn = Exception.class)
	public ExportedSepaXmlFile exportDirectDebitBatch(final DirectDebitBatch batch, final boolean useTransactionLimits)
			throws TransactionLimitExceededException, JAXBException {
		final DirectDebitBatch managed = em.get().merge(batch);
		final OwnBankAccount account = ownBankAccountDao.getByIban(managed.getAcct_Id_IBAN());
		final List<DirectDebitInitiation> entries = exportedEntries(managed, account, useTransactionLimits);
		final ExportedSepaXmlFile file = addExportedFile(managed, ".xml",
				SepaExporter.exportDirectDebits(managed, entries, account));
		mandateService.get().updateAfterCollection(entries);
		return file;
	}

	/**
	 * Finds the transactions whose sequence type does not fit their place among the collections under the
	 * same mandate in the batch, by collection date: only the first may be FRST, only the last FNAL; the
	 * others become RCUR.
	 */
	public TimeLineFixes fixTimeLineProblems(final DirectDebitBatch batch) {
		final TimeLineFixes fixes = new TimeLineFixes();
		final Map<String, List<DirectDebitInitiation>> byMandate = batch.getEntries().stream()
				.filter(e -> StringUtils.isNotBlank(e.getMndtId()))
				.collect(Collectors.groupingBy(DirectDebitInitiation::getMndtId, LinkedHashMap::new, Collectors.toList()));
		for (final List<DirectDebitInitiation> collections : byMandate.values()) {
			collections.sort(Comparator.comparing(DirectDebitInitiation::getReqdColltnDt,
					Comparator.nullsLast(Comparator.naturalOrder())));
			for (int i = 0; i < collections.size(); i++) {
				final SequenceType1Code seqTp = collections.get(i).getSeqTp();
				if (i > 0 && seqTp == SequenceType1Code.FRST
						|| i < collections.size() - 1 && seqTp == SequenceType1Code.FNAL) {
					fixes.fixes.put(collections.get(i), SequenceType1Code.RCUR);
				}
			}
		}
		return fixes;
	}

	/** The sequence types that {@link #fixTimeLineProblems} found to be changed */
	public static class TimeLineFixes {

		private final Map<DirectDebitInitiation, SequenceType1Code> fixes = new LinkedHashMap<>();

		public boolean hasAny() {
			return !fixes.isEmpty();
		}

		/** Changes the sequence types in the transactions; the caller stores the batch */
		public void apply() {
			fixes.forEach(DirectDebitInitiation::setSeqTp);
		}
	}

	@Override
	protected String ownIban(final DirectDebitInitiation element) {
		return element.getCdtrAcct_Id_IBAN();
	}

	@Override
	protected String peerIban(final DirectDebitInitiation element) {
		return element.getDbtrAcct_Id_IBAN();
	}

	@Override
	protected String peerIbanProperty() {
		return "dbtrAcct_Id_IBAN";
	}

	@Override
	protected void copyPeer(final DirectDebitInitiation e, final PeerBankAccount peer, final boolean onlyBlank) {
		fill(e.getDbtr_Nm(), peer.getName(), e::setDbtr_Nm, onlyBlank);
		fill(e.getDbtr_PstlAdr_Ctry(), peer.getCountry(), e::setDbtr_PstlAdr_Ctry, onlyBlank);
		fill(e.getDbtr_PstlAdr_AdrLine1(), peer.getStreet(), e::setDbtr_PstlAdr_AdrLine1, onlyBlank);
		fill(e.getDbtr_PstlAdr_AdrLine2(), joinPostalCodeAndCity(peer.getPostalCode(), peer.getCity()),
				e::setDbtr_PstlAdr_AdrLine2, onlyBlank);
		fill(e.getDbtrAcct_Id_IBAN(), peer.getIban(), e::setDbtrAcct_Id_IBAN, onlyBlank);
		fill(e.getDbtrAgt_FinInstnId_BIC(), peer.getBic(), e::setDbtrAgt_FinInstnId_BIC, onlyBlank);
	}

	@Override
	protected PeerBankAccount toPeer(final DirectDebitInitiation e) {
		final PeerBankAccount peer = new PeerBankAccount();
		peer.setName(e.getDbtr_Nm());
		peer.setBic(e.getDbtrAgt_FinInstnId_BIC());
		peer.setCountry(e.getDbtr_PstlAdr_Ctry());
		peer.setStreet(e.getDbtr_PstlAdr_AdrLine1());
		final String[] postalCodeAndCity = splitPostalCodeAndCity(e.getDbtr_PstlAdr_AdrLine2());
		peer.setPostalCode(postalCodeAndCity[0]);
		peer.setCity(postalCodeAndCity[1]);
		return peer;
	}

	@Override
	protected Set<DirectDebitInitiation> history(final PeerBankAccount peer) {
		return peer.getDirectDebitTransactions();
	}

	@Override
	protected void setExecutionDate(final DirectDebitInitiation element, final LocalDate date) {
		element.setReqdColltnDt(date);
	}
}
