package com.zennofen.domain;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.time.LocalDate;

/**
 * A SEPA direct debit: the collection of an amount from a debtor's account under a mandate, a
 * transaction of a direct debit batch (pain.008 DrctDbtTxInf with its payment information).
 */
@Entity
public class DirectDebitInitiation extends AbstractBatchElement implements BatchElement<DirectDebitBatch> {

	@ManyToOne
	@JoinColumn(name = "BATCH_ID")
	private DirectDebitBatch batch;

	private LocalDate reqdColltnDt;

	@Enumerated(EnumType.STRING)
	@Column(length = 4)
	private SequenceType1Code seqTp;

	@Column(length = 35)
	private String lclInstrm_Cd;

	@Column(length = 35)
	private String mndtId;

	private LocalDate dtOfSgntr;

	private boolean amdmntInd;

	@Column(length = 35)
	private String orgnlMndtId;

	@Column(length = 70)
	private String orgnlCdtrSchmeId_Nm;

	@Column(length = 35)
	private String orgnlCdtrSchmeId_Id;

	@Column(length = 34)
	private String orgnlDbtrAcct_Id_IBAN;

	private boolean orgnlDbtrAgt_SMNDA;

	@Column(length = 140)
	private String cdtr_Nm;

	@Column(length = 34)
	private String cdtrAcct_Id_IBAN;

	@Column(length = 11)
	private String cdtrAgt_FinInstnId_BIC;

	@Column(length = 35)
	private String cdtrSchmeId_Id;

	@Column(length = 140)
	private String dbtr_Nm;

	@Enumerated(EnumType.STRING)
	@Column(length = 2)
	private CountryCode dbtr_PstlAdr_Ctry;

	@Column(length = 70)
	private String dbtr_PstlAdr_AdrLine1;

	@Column(length = 70)
	private String dbtr_PstlAdr_AdrLine2;

	@Column(length = 34)
	private String dbtrAcct_Id_IBAN;

	@Column(length = 11)
	private String dbtrAgt_FinInstnId_BIC;

	public DirectDebitBatch getBatch() {
		return batch;
	}

	/** Sets the batch and adds the transaction to its entries */
	public void setBatch(final DirectDebitBatch batch) {
		firePropertyChange("batch", this.batch, this.batch = batch);
		if (null != batch && !batch.getEntries().contains(this)) {
			batch.getEntries().add(this);
		}
	}

	/** The requested collection date (PmtInf/ReqdColltnDt) */
	public LocalDate getReqdColltnDt() {
		return reqdColltnDt;
	}

	public void setReqdColltnDt(final LocalDate reqdColltnDt) {
		firePropertyChange("reqdColltnDt", this.reqdColltnDt, this.reqdColltnDt = reqdColltnDt);
	}

	/** The sequence type (PmtTpInf/SeqTp): FRST, RCUR, OOFF or FNAL */
	public SequenceType1Code getSeqTp() {
		return seqTp;
	}

	public void setSeqTp(final SequenceType1Code seqTp) {
		firePropertyChange("seqTp", this.seqTp, this.seqTp = seqTp);
	}

	/** The local instrument (PmtTpInf/LclInstrm/Cd): CORE, COR1 or B2B */
	public String getLclInstrm_Cd() {
		return lclInstrm_Cd;
	}

	public void setLclInstrm_Cd(final String lclInstrm_Cd) {
		firePropertyChange("lclInstrm_Cd", this.lclInstrm_Cd, this.lclInstrm_Cd = lclInstrm_Cd);
	}

	/** The mandate reference (MndtRltdInf/MndtId) */
	public String getMndtId() {
		return mndtId;
	}

	public void setMndtId(final String mndtId) {
		firePropertyChange("mndtId", this.mndtId, this.mndtId = mndtId);
	}

	/** The date of signature of the mandate (MndtRltdInf/DtOfSgntr) */
	public LocalDate getDtOfSgntr() {
		return dtOfSgntr;
	}

	public void setDtOfSgntr(final LocalDate dtOfSgntr) {
		firePropertyChange("dtOfSgntr", this.dtOfSgntr, this.dtOfSgntr = dtOfSgntr);
	}

	/** Whether the mandate was amended since the last collection (MndtRltdInf/AmdmntInd) */
	public boolean isAmdmntInd() {
		return amdmntInd;
	}

	public void setAmdmntInd(final boolean amdmntInd) {
		firePropertyChange("amdmntInd", this.amdmntInd, this.amdmntInd = amdmntInd);
	}

	/** The mandate reference before the amendment (AmdmntInfDtls/OrgnlMndtId) */
	public String getOrgnlMndtId() {
		return orgnlMndtId;
	}

	public void setOrgnlMndtId(final String orgnlMndtId) {
		firePropertyChange("orgnlMndtId", this.orgnlMndtId, this.orgnlMndtId = orgnlMndtId);
	}

	/** The creditor name before the amendment (AmdmntInfDtls/OrgnlCdtrSchmeId/Nm) */
	public String getOrgnlCdtrSchmeId_Nm() {
		return orgnlCdtrSchmeId_Nm;
	}

	public void setOrgnlCdtrSchmeId_Nm(final String orgnlCdtrSchmeId_Nm) {
		firePropertyChange("orgnlCdtrSchmeId_Nm",
				this.orgnlCdtrSchmeId_Nm, this.orgnlCdtrSchmeId_Nm = orgnlCdtrSchmeId_Nm);
	}

	/** The creditor identifier before the amendment (AmdmntInfDtls/OrgnlCdtrSchmeId/Id) */
	public String getOrgnlCdtrSchmeId_Id() {
		return orgnlCdtrSchmeId_Id;
	}

	public void setOrgnlCdtrSchmeId_Id(final String orgnlCdtrSchmeId_Id) {
		firePropertyChange("orgnlCdtrSchmeId_Id",
				this.orgnlCdtrSchmeId_Id, this.orgnlCdtrSchmeId_Id = orgnlCdtrSchmeId_Id);
	}

	/** The debtor IBAN before the amendment (AmdmntInfDtls/OrgnlDbtrAcct/Id/IBAN) */
	public String getOrgnlDbtrAcct_Id_IBAN() {
		return orgnlDbtrAcct_Id_IBAN;
	}

	public void setOrgnlDbtrAcct_Id_IBAN(final String orgnlDbtrAcct_Id_IBAN) {
		firePropertyChange("orgnlDbtrAcct_Id_IBAN",
				this.orgnlDbtrAcct_Id_IBAN, this.orgnlDbtrAcct_Id_IBAN = orgnlDbtrAcct_Id_IBAN);
	}

	/** Whether the debtor changed bank since the last collection (AmdmntInfDtls/OrgnlDbtrAgt: SMNDA) */
	public boolean isOrgnlDbtrAgt_SMNDA() {
		return orgnlDbtrAgt_SMNDA;
	}

	public void setOrgnlDbtrAgt_SMNDA(final boolean orgnlDbtrAgt_SMNDA) {
		firePropertyChange("orgnlDbtrAgt_SMNDA", this.orgnlDbtrAgt_SMNDA, this.orgnlDbtrAgt_SMNDA = orgnlDbtrAgt_SMNDA);
	}

	/** The creditor name as imported (Cdtr/Nm); the batch's own bank account is used where empty */
	public String getCdtr_Nm() {
		return cdtr_Nm;
	}

	public void setCdtr_Nm(final String cdtr_Nm) {
		firePropertyChange("cdtr_Nm", this.cdtr_Nm, this.cdtr_Nm = cdtr_Nm);
	}

	/** The creditor IBAN as imported (CdtrAcct/Id/IBAN) */
	public String getCdtrAcct_Id_IBAN() {
		return cdtrAcct_Id_IBAN;
	}

	public void setCdtrAcct_Id_IBAN(final String cdtrAcct_Id_IBAN) {
		firePropertyChange("cdtrAcct_Id_IBAN", this.cdtrAcct_Id_IBAN, this.cdtrAcct_Id_IBAN = cdtrAcct_Id_IBAN);
	}

	/** The creditor's bank BIC as imported (CdtrAgt/FinInstnId/BIC) */
	public String getCdtrAgt_FinInstnId_BIC() {
		return cdtrAgt_FinInstnId_BIC;
	}

	public void setCdtrAgt_FinInstnId_BIC(final String cdtrAgt_FinInstnId_BIC) {
		firePropertyChange("cdtrAgt_FinInstnId_BIC",
				this.cdtrAgt_FinInstnId_BIC, this.cdtrAgt_FinInstnId_BIC = cdtrAgt_FinInstnId_BIC);
	}

	/** The creditor identifier as imported (CdtrSchmeId/Id/PrvtId/Othr/Id) */
	public String getCdtrSchmeId_Id() {
		return cdtrSchmeId_Id;
	}

	public void setCdtrSchmeId_Id(final String cdtrSchmeId_Id) {
		firePropertyChange("cdtrSchmeId_Id", this.cdtrSchmeId_Id, this.cdtrSchmeId_Id = cdtrSchmeId_Id);
	}

	/** The debtor name (Dbtr/Nm) */
	public String getDbtr_Nm() {
		return dbtr_Nm;
	}

	public void setDbtr_Nm(final String dbtr_Nm) {
		firePropertyChange("dbtr_Nm", this.dbtr_Nm, this.dbtr_Nm = dbtr_Nm);
	}

	/** The debtor's country (Dbtr/PstlAdr/Ctry) */
	public CountryCode getDbtr_PstlAdr_Ctry() {
		return dbtr_PstlAdr_Ctry;
	}

	public void setDbtr_PstlAdr_Ctry(final CountryCode dbtr_PstlAdr_Ctry) {
		firePropertyChange("dbtr_PstlAdr_Ctry", this.dbtr_PstlAdr_Ctry, this.dbtr_PstlAdr_Ctry = dbtr_PstlAdr_Ctry);
	}

	/** The first address line of the debtor (Dbtr/PstlAdr/AdrLine) */
	public String getDbtr_PstlAdr_AdrLine1() {
		return dbtr_PstlAdr_AdrLine1;
	}

	public void setDbtr_PstlAdr_AdrLine1(final String dbtr_PstlAdr_AdrLine1) {
		firePropertyChange("dbtr_PstlAdr_AdrLine1",
				this.dbtr_PstlAdr_AdrLine1, this.dbtr_PstlAdr_AdrLine1 = dbtr_PstlAdr_AdrLine1);
	}

	/** The second address line of the debtor (Dbtr/PstlAdr/AdrLine) */
	public String getDbtr_PstlAdr_AdrLine2() {
		return dbtr_PstlAdr_AdrLine2;
	}

	public void setDbtr_PstlAdr_AdrLine2(final String dbtr_PstlAdr_AdrLine2) {
		firePropertyChange("dbtr_PstlAdr_AdrLine2",
				this.dbtr_PstlAdr_AdrLine2, this.dbtr_PstlAdr_AdrLine2 = dbtr_PstlAdr_AdrLine2);
	}

	/** The debtor IBAN (DbtrAcct/Id/IBAN) */
	public String getDbtrAcct_Id_IBAN() {
		return dbtrAcct_Id_IBAN;
	}

	public void setDbtrAcct_Id_IBAN(final String dbtrAcct_Id_IBAN) {
		firePropertyChange("dbtrAcct_Id_IBAN", this.dbtrAcct_Id_IBAN, this.dbtrAcct_Id_IBAN = dbtrAcct_Id_IBAN);
	}

	/** The debtor's bank BIC (DbtrAgt/FinInstnId/BIC) */
	public String getDbtrAgt_FinInstnId_BIC() {
		return dbtrAgt_FinInstnId_BIC;
	}

	public void setDbtrAgt_FinInstnId_BIC(final String dbtrAgt_FinInstnId_BIC) {
		firePropertyChange("dbtrAgt_FinInstnId_BIC",
				this.dbtrAgt_FinInstnId_BIC, this.dbtrAgt_FinInstnId_BIC = dbtrAgt_FinInstnId_BIC);
	}

	/** Sets the local instrument CORE besides the common defaults */
	@Override
	public void initDefaults() {
		super.initDefaults();
		if (null == lclInstrm_Cd) {
			setLclInstrm_Cd("CORE");
		}
	}

	/** The requested collection date */
	@Override
	public LocalDate getExecutionDate() {
		return reqdColltnDt;
	}

	/**
	 * Empties the creditor data that came with an imported transaction, so that the batch's own bank
	 * account is used
	 */
	public void clearCreditorInformation() {
		setCdtr_Nm(null);
		setCdtrAcct_Id_IBAN(null);
		setCdtrAgt_FinInstnId_BIC(null);
		setCdtrSchmeId_Id(null);
	}

	/**
	 * Copies the mandate reference, signature date and sequence type of the mandate, and the creditor
	 * identifier of its contract where the transaction carries its own creditor identifier.
	 *
	 * @param mandate    the mandate that the direct debit is collected under
	 * @param copyDebtor whether the debtor's name, address and account are copied from the mandate's debtor too
	 * @param omitBic    whether the debtor's BIC is left out (IBAN only)
	 */
	public void copyMandateInformation(final DirectDebitMandate mandate, final boolean copyDebtor,
			final boolean omitBic) {
		setMndtId(mandate.getMandateReference());
		setDtOfSgntr(mandate.getSignatureDate());
		if (null != mandate.getSeqTp()) {
			setSeqTp(mandate.getSeqTp());
		}
		if (null != mandate.getDirectDebitContract() && null != cdtrSchmeId_Id && !cdtrSchmeId_Id.isBlank()) {
			setCdtrSchmeId_Id(mandate.getDirectDebitContract().getCreditorId());
		}
		final PeerBankAccount debtor = mandate.getDebtor();
		if (copyDebtor && null != debtor) {
			setDbtr_Nm(debtor.getName());
			setDbtr_PstlAdr_Ctry(debtor.getCountry());
			setDbtr_PstlAdr_AdrLine1(debtor.getStreet());
			setDbtr_PstlAdr_AdrLine2(AbstractBatch.joinAddressLine(debtor.getPostalCode(), debtor.getCity()));
			setDbtrAcct_Id_IBAN(debtor.getIban());
			setDbtrAgt_FinInstnId_BIC(omitBic ? null : debtor.getBic());
		}
	}
}
