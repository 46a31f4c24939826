/*
 * Builds and exports credit transfer batches on the shared batch logic of BatchService. newElement
 * turns a group membership into one transfer, and the overrides tie the generic hooks to the
 * transfer's sides: the own account is the debtor and the address-book peer is the creditor. Both
 * export methods first merge the batch and look up the own account by the batch's IBAN. They then
 * pass the entries that exportedEntries picks to an exporter and record each result through
 * addExportedFile. They run in one transaction that rolls back on any exception, so a failed
 * export stores none of its changes.
 */
package com.zennofen.service;

import com.google.inject.Inject;
import com.google.inject.persist.Transactional;
import com.zennofen.dao.CreditTransferBatchDao;
import com.zennofen.dao.CreditTransferInitiationDao;
import com.zennofen.domain.Btl91SeqState;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroupMembership;
import com.zennofen.sepa.Btl91Exporter;
import com.zennofen.sepa.SepaExporter;
import com.zennofen.sepa.TransactionLimitExceededException;

import jakarta.xml.bind.JAXBException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Credit transfer batches: a group member with a credit transfer amount is paid to the account in the
 * address book.
 */
public class CreditTransferBatchService extends BatchService<CreditTransferBatch, CreditTransferInitiation> {

	@Inject
	public CreditTransferBatchService(final CreditTransferBatchDao batchDao,
			final CreditTransferInitiationDao elementDao) {
		super(batchDao, elementDao, CreditTransferInitiation.class);
	}

	/**
	 * Exports the batch as SEPA XML (pain.001.001.03, or pain.001.001.09 where it holds payments outside SEPA),
	 * records the file in the batch and marks the batch exported. Nothing is stored where the transaction limits
	 * are passed.
	 *
	 * @param useTransactionLimits whether the transaction limits of the own bank account apply
	 */
	@Transactional(rollbackOn = Exception.class)
	public ExportedSepaXmlFile exportCreditTransferBatch(final CreditTransferBatch batch,
			final boolean useTransactionLimits) throws TransactionLimitExceededException, JAXBException {
		// merge returns the managed copy, and the export works on that copy; changes made to the
		// argument after this line do not reach the database.
		final CreditTransferBatch managed = em.get().merge(batch);
		// The own account found by the batch's IBAN is passed to exportedEntries and to the
		// exporter, together with the flag that says whether its transaction limits apply.
		final OwnBankAccount account = ownBankAccountDao.getByIban(managed.getAcct_Id_IBAN());
		return addExportedFile(managed, ".xml", SepaExporter.exportCreditTransfers(managed,
				exportedEntries(managed, account, useTransactionLimits), account));
	}

	/**
	 * Exports the SEPA payments of the batch as pain.001.001.03 and the others as a BTL91 file, numbered by the
	 * sequence state (stored with the application settings that hold it), and records the files in the batch.
	 *
	 * @return the files: the XML file, the BTL91 file, or both
	 */
	@Transactional(rollbackOn = Exception.class)
	public List<ExportedSepaXmlFile> exportCreditTransferBatchToSepaAndBtl91(final CreditTransferBatch batch,
			final Btl91SeqState state, final boolean useTransactionLimits)
			throws TransactionLimitExceededException, JAXBException {
		final CreditTransferBatch managed = em.get().merge(batch);
		final OwnBankAccount account = ownBankAccountDao.getByIban(managed.getAcct_Id_IBAN());
		// partitioningBy always gives both keys, true for the SEPA payments and false for the
		// others, even when one side is empty, so neither get below returns null.
		final Map<Boolean, List<CreditTransferInitiation>> parts = exportedEntries(managed, account,
				useTransactionLimits).stream().collect(Collectors.partitioningBy(SepaExporter::isSepa));
		final List<ExportedSepaXmlFile> files = new ArrayList<>();
		// A file is made only for a part that has entries, so the list holds zero, one or two
		// files; an empty batch gives an empty list.
		if (!parts.get(true).isEmpty()) {
			files.add(addExportedFile(managed, ".xml", SepaExporter.exportCreditTransfers(managed, parts.get(true), account)));
		}
		if (!parts.get(false).isEmpty()) {
			// One date serves both state.next and the export, so the sequence number and the
			// file's date agree; next is called only when a BTL91 file is written.
			final LocalDate today = LocalDate.now();
			files.add(addExportedFile(managed, ".txt",
					Btl91Exporter.export(managed, parts.get(false), state.next(today), today)));
		}
		return files;
	}

	@Override
	protected CreditTransferInitiation newElement(final PeerBankAccountGroupMembership membership, final LocalDate date,
			final CreditTransferBatch batch) {
		// Returns null instead of an element for a membership without a positive credit transfer
		// amount.
		if (!isPositive(membership.getCreditTransferAmount())) {
			return null;
		}
		final CreditTransferInitiation cti = new CreditTransferInitiation();
		cti.setInstdAmt(membership.getCreditTransferAmount());
		cti.setInstdAmt_Ccy(membership.getCreditTransferCurrency());
		cti.setRmtInf_Ustrd(membership.getCreditTransferRemittanceInformation());
		cti.setReqdExctnDt(date);
		// With onlyBlank false, the creditor fields are filled from the address book whatever the
		// new transaction holds.
		copyPeer(cti, membership.getPeerBankAccount(), false);
		return cti;
	}

	@Override
	protected String ownIban(final CreditTransferInitiation element) {
		// In a credit transfer the own account pays, so it is the debtor side; direct debits use
		// the creditor side instead.
		return element.getDbtrAcct_Id_IBAN();
	}

	@Override
	protected String peerIban(final CreditTransferInitiation element) {
		return element.getCdtrAcct_Id_IBAN();
	}

	@Override
	protected String peerIbanProperty() {
		// Must name the bean property behind getCdtrAcct_Id_IBAN, because the base class gets this
		// name as a string rather than a getter.
		return "cdtrAcct_Id_IBAN";
	}

	@Override
	protected void copyPeer(final CreditTransferInitiation e, final PeerBankAccount peer, final boolean onlyBlank) {
		fill(e.getCdtr_Nm(), peer.getName(), e::setCdtr_Nm, onlyBlank);
		fill(e.getCdtr_PstlAdr_Ctry(), peer.getCountry(), e::setCdtr_PstlAdr_Ctry, onlyBlank);
		fill(e.getCdtr_PstlAdr_AdrLine1(), peer.getStreet(), e::setCdtr_PstlAdr_AdrLine1, onlyBlank);
		fill(e.getCdtr_PstlAdr_AdrLine2(), joinPostalCodeAndCity(peer.getPostalCode(), peer.getCity()),
				e::setCdtr_PstlAdr_AdrLine2, onlyBlank);
		fill(e.getCdtrAcct_Id_IBAN(), peer.getIban(), e::setCdtrAcct_Id_IBAN, onlyBlank);
		// The account number is written as the other identification only when the peer has no
		// IBAN.
		if (StringUtils.isBlank(peer.getIban())) {
			fill(e.getCdtrAcct_Id_Othr_Id(), peer.getAccountNumber(), e::setCdtrAcct_Id_Othr_Id, onlyBlank);
		}
		fill(e.getCdtrAgt_FinInstnId_BIC(), peer.getBic(), e::setCdtrAgt_FinInstnId_BIC, onlyBlank);
		fill(e.getCdtrAgt_FinInstnId_Nm(), peer.getAgtName(), e::setCdtrAgt_FinInstnId_Nm, onlyBlank);
		fill(e.getCdtrAgt_FinInstnId_PstlAdr_Ctry(), peer.getAgtCountry(), e::setCdtrAgt_FinInstnId_PstlAdr_Ctry,
				onlyBlank);
		fill(e.getCdtrAgt_FinInstnId_PstlAdr_AdrLine1(), peer.getAgtStreet(), e::setCdtrAgt_FinInstnId_PstlAdr_AdrLine1,
				onlyBlank);
		fill(e.getCdtrAgt_FinInstnId_PstlAdr_AdrLine2(), joinPostalCodeAndCity(peer.getAgtPostalCode(), peer.getAgtCity()),
				e::setCdtrAgt_FinInstnId_PstlAdr_AdrLine2, onlyBlank);
	}

	@Override
	protected PeerBankAccount toPeer(final CreditTransferInitiation e) {
		final PeerBankAccount peer = new PeerBankAccount();
		peer.setName(e.getCdtr_Nm());
		// The IBAN is not set on the peer built here; peerIban reads it from the transaction
		// separately.
		peer.setAccountNumber(e.getCdtrAcct_Id_Othr_Id());
		peer.setBic(e.getCdtrAgt_FinInstnId_BIC());
		peer.setCountry(e.getCdtr_PstlAdr_Ctry());
		peer.setStreet(e.getCdtr_PstlAdr_AdrLine1());
		// The split result is read at index 0 for the postal code and index 1 for the city.
		final String[] postalCodeAndCity = splitPostalCodeAndCity(e.getCdtr_PstlAdr_AdrLine2());
		peer.setPostalCode(postalCodeAndCity[0]);
		peer.setCity(postalCodeAndCity[1]);
		peer.setAgtName(e.getCdtrAgt_FinInstnId_Nm());
		peer.setAgtCountry(e.getCdtrAgt_FinInstnId_PstlAdr_Ctry());
		peer.setAgtStreet(e.getCdtrAgt_FinInstnId_PstlAdr_AdrLine1());
		final String[] agtPostalCodeAndCity = splitPostalCodeAndCity(e.getCdtrAgt_FinInstnId_PstlAdr_AdrLine2());
		peer.setAgtPostalCode(agtPostalCodeAndCity[0]);
		peer.setAgtCity(agtPostalCodeAndCity[1]);
		return peer;
	}

	@Override
	protected Set<CreditTransferInitiation> history(final PeerBankAccount peer) {
		// The peer's earlier credit transfers, the history the base class uses for this kind of
		// batch.
		return peer.getCreditTransferTransactions();
	}

	@Override
	protected void setExecutionDate(final CreditTransferInitiation element, final LocalDate date) {
		// For a credit transfer the execution date is the requested execution date.
		element.setReqdExctnDt(date);
	}
}
