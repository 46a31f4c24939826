package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.time.LocalDate;

/**
 * A credit transfer: the payment of an amount to a creditor's account, a transaction of a credit
 * transfer batch (pain.001 CdtTrfTxInf with its payment information).
 */
@Entity
public class CreditTransferInitiation extends AbstractBatchElement implements BatchElement<CreditTransferBatch> {

	@ManyToOne
	@JoinColumn(name = "BATCH_ID")
	private CreditTransferBatch batch;

	private LocalDate reqdExctnDt;

	@Column(length = 4)
	private String instrPrty;

	@Column(length = 4)
	private String svcLvl_Cd;

	@Column(length = 4)
	private String chrgBr;

	@Column(length = 140)
	private String dbtr_Nm;

	@Column(length = 34)
	private String dbtrAcct_Id_IBAN;

	@Column(length = 11)
	private String dbtrAgt_FinInstnId_BIC;

	@Column(length = 140)
	private String cdtr_Nm;

	@Enumerated(EnumType.STRING)
	@Column(length = 2)
	private CountryCode cdtr_PstlAdr_Ctry;

	@Column(length = 70)
	private String cdtr_PstlAdr_AdrLine1;

	@Column(length = 70)
	private String cdtr_PstlAdr_AdrLine2;

	@Column(length = 34)
	private String cdtrAcct_Id_IBAN;

	@Column(length = 34)
	private String cdtrAcct_Id_Othr_Id;

	@Column(length = 11)
	private String cdtrAgt_FinInstnId_BIC;

	@Column(length = 140)
	private String cdtrAgt_FinInstnId_Nm;

	@Enumerated(EnumType.STRING)
	@Column(length = 2)
	private CountryCode cdtrAgt_FinInstnId_PstlAdr_Ctry;

	@Column(length = 70)
	private String cdtrAgt_FinInstnId_PstlAdr_AdrLine1;

	@Column(length = 70)
	private String cdtrAgt_FinInstnId_PstlAdr_AdrLine2;

	public CreditTransferBatch getBatch() {
		return batch;
	}

	/** Sets the batch and adds the transaction to its entries */
	public void setBatch(final CreditTransferBatch batch) {
		firePropertyChange("batch", this.batch, this.batch = batch);
		if (null != batch && !batch.getEntries().contains(this)) {
			batch.getEntries().add(this);
		}
	}

	/** The requested execution date (PmtInf/ReqdExctnDt) */
	public LocalDate getReqdExctnDt() {
		return reqdExctnDt;
	}

	public void setReqdExctnDt(final LocalDate reqdExctnDt) {
		firePropertyChange("reqdExctnDt", this.reqdExctnDt, this.reqdExctnDt = reqdExctnDt);
	}

	/** The instruction priority (PmtTpInf/InstrPrty): NORM or HIGH */
	public String getInstrPrty() {
		return instrPrty;
	}

	public void setInstrPrty(final String instrPrty) {
		firePropertyChange("instrPrty", this.instrPrty, this.instrPrty = instrPrty);
	}

	/** The service level (PmtTpInf/SvcLvl/Cd), SEPA for SEPA credit transfers */
	public String getSvcLvl_Cd() {
		return svcLvl_Cd;
	}

	public void setSvcLvl_Cd(final String svcLvl_Cd) {
		firePropertyChange("svcLvl_Cd", this.svcLvl_Cd, this.svcLvl_Cd = svcLvl_Cd);
	}

	/** Who bears the charges (ChrgBr): SLEV, SHAR, DEBT or CRED */
	public String getChrgBr() {
		return chrgBr;
	}

	public void setChrgBr(final String chrgBr) {
		firePropertyChange("chrgBr", this.chrgBr, this.chrgBr = chrgBr);
	}

	/** The debtor name as imported (Dbtr/Nm); the batch's own bank account is used where empty */
	public String getDbtr_Nm() {
		return dbtr_Nm;
	}

	public void setDbtr_Nm(final String dbtr_Nm) {
		firePropertyChange("dbtr_Nm", this.dbtr_Nm, this.dbtr_Nm = dbtr_Nm);
	}

	/** The debtor IBAN as imported (DbtrAcct/Id/IBAN) */
	public String getDbtrAcct_Id_IBAN() {
		return dbtrAcct_Id_IBAN;
	}

	public void setDbtrAcct_Id_IBAN(final String dbtrAcct_Id_IBAN) {
		firePropertyChange("dbtrAcct_Id_IBAN", this.dbtrAcct_Id_IBAN, this.dbtrAcct_Id_IBAN = dbtrAcct_Id_IBAN);
	}

	/** The debtor's bank BIC as imported (DbtrAgt/FinInstnId/BIC) */
	public String getDbtrAgt_FinInstnId_BIC() {
		return dbtrAgt_FinInstnId_BIC;
	}

	public void setDbtrAgt_FinInstnId_BIC(final String dbtrAgt_FinInstnId_BIC) {
		firePropertyChange("dbtrAgt_FinInstnId_BIC",
				this.dbtrAgt_FinInstnId_BIC, this.dbtrAgt_FinInstnId_BIC = dbtrAgt_FinInstnId_BIC);
	}

	/** The creditor name (Cdtr/Nm) */
	public String getCdtr_Nm() {
		return cdtr_Nm;
	}

	public void setCdtr_Nm(final String cdtr_Nm) {
		firePropertyChange("cdtr_Nm", this.cdtr_Nm, this.cdtr_Nm = cdtr_Nm);
	}

	/** The creditor's country (Cdtr/PstlAdr/Ctry) */
	public CountryCode getCdtr_PstlAdr_Ctry() {
		return cdtr_PstlAdr_Ctry;
	}

	public void setCdtr_PstlAdr_Ctry(final CountryCode cdtr_PstlAdr_Ctry) {
		firePropertyChange("cdtr_PstlAdr_Ctry", this.cdtr_PstlAdr_Ctry, this.cdtr_PstlAdr_Ctry = cdtr_PstlAdr_Ctry);
	}

	/** The first address line of the creditor (Cdtr/PstlAdr/AdrLine) */
	public String getCdtr_PstlAdr_AdrLine1() {
		return cdtr_PstlAdr_AdrLine1;
	}

	public void setCdtr_PstlAdr_AdrLine1(final String cdtr_PstlAdr_AdrLine1) {
		firePropertyChange("cdtr_PstlAdr_AdrLine1",
				this.cdtr_PstlAdr_AdrLine1, this.cdtr_PstlAdr_AdrLine1 = cdtr_PstlAdr_AdrLine1);
	}

	/** The second address line of the creditor (Cdtr/PstlAdr/AdrLine) */
	public String getCdtr_PstlAdr_AdrLine2() {
		return cdtr_PstlAdr_AdrLine2;
	}

	public void setCdtr_PstlAdr_AdrLine2(final String cdtr_PstlAdr_AdrLine2) {
		firePropertyChange("cdtr_PstlAdr_AdrLine2",
				this.cdtr_PstlAdr_AdrLine2, this.cdtr_PstlAdr_AdrLine2 = cdtr_PstlAdr_AdrLine2);
	}

	/** The creditor IBAN (CdtrAcct/Id/IBAN) */
	public String getCdtrAcct_Id_IBAN() {
		return cdtrAcct_Id_IBAN;
	}

	public void setCdtrAcct_Id_IBAN(final String cdtrAcct_Id_IBAN) {
		firePropertyChange("cdtrAcct_Id_IBAN", this.cdtrAcct_Id_IBAN, this.cdtrAcct_Id_IBAN = cdtrAcct_Id_IBAN);
	}

	/** The creditor's account number where it has no IBAN (CdtrAcct/Id/Othr/Id) */
	public String getCdtrAcct_Id_Othr_Id() {
		return cdtrAcct_Id_Othr_Id;
	}

	public void setCdtrAcct_Id_Othr_Id(final String cdtrAcct_Id_Othr_Id) {
		firePropertyChange("cdtrAcct_Id_Othr_Id",
				this.cdtrAcct_Id_Othr_Id, this.cdtrAcct_Id_Othr_Id = cdtrAcct_Id_Othr_Id);
	}

	/** The creditor's bank BIC (CdtrAgt/FinInstnId/BIC) */
	public String getCdtrAgt_FinInstnId_BIC() {
		return cdtrAgt_FinInstnId_BIC;
	}

	public void setCdtrAgt_FinInstnId_BIC(final String cdtrAgt_FinInstnId_BIC) {
		firePropertyChange("cdtrAgt_FinInstnId_BIC",
				this.cdtrAgt_FinInstnId_BIC, this.cdtrAgt_FinInstnId_BIC = cdtrAgt_FinInstnId_BIC);
	}

	/** The name of the creditor's bank, needed outside SEPA (CdtrAgt/FinInstnId/Nm) */
	public String getCdtrAgt_FinInstnId_Nm() {
		return cdtrAgt_FinInstnId_Nm;
	}

	public void setCdtrAgt_FinInstnId_Nm(final String cdtrAgt_FinInstnId_Nm) {
		firePropertyChange("cdtrAgt_FinInstnId_Nm",
				this.cdtrAgt_FinInstnId_Nm, this.cdtrAgt_FinInstnId_Nm = cdtrAgt_FinInstnId_Nm);
	}

	/** The country of the creditor's bank (CdtrAgt/FinInstnId/PstlAdr/Ctry) */
	public CountryCode getCdtrAgt_FinInstnId_PstlAdr_Ctry() {
		return cdtrAgt_FinInstnId_PstlAdr_Ctry;
	}

	public void setCdtrAgt_FinInstnId_PstlAdr_Ctry(final CountryCode cdtrAgt_FinInstnId_PstlAdr_Ctry) {
		firePropertyChange("cdtrAgt_FinInstnId_PstlAdr_Ctry",
				this.cdtrAgt_FinInstnId_PstlAdr_Ctry,
				this.cdtrAgt_FinInstnId_PstlAdr_Ctry = cdtrAgt_FinInstnId_PstlAdr_Ctry);
	}

	/** The first address line of the creditor's bank */
	public String getCdtrAgt_FinInstnId_PstlAdr_AdrLine1() {
		return cdtrAgt_FinInstnId_PstlAdr_AdrLine1;
	}

	public void setCdtrAgt_FinInstnId_PstlAdr_AdrLine1(final String cdtrAgt_FinInstnId_PstlAdr_AdrLine1) {
		firePropertyChange("cdtrAgt_FinInstnId_PstlAdr_AdrLine1",
				this.cdtrAgt_FinInstnId_PstlAdr_AdrLine1,
				this.cdtrAgt_FinInstnId_PstlAdr_AdrLine1 = cdtrAgt_FinInstnId_PstlAdr_AdrLine1);
	}

	/** The second address line of the creditor's bank */
	public String getCdtrAgt_FinInstnId_PstlAdr_AdrLine2() {
		return cdtrAgt_FinInstnId_PstlAdr_AdrLine2;
	}

	public void setCdtrAgt_FinInstnId_PstlAdr_AdrLine2(final String cdtrAgt_FinInstnId_PstlAdr_AdrLine2) {
		firePropertyChange("cdtrAgt_FinInstnId_PstlAdr_AdrLine2",
				this.cdtrAgt_FinInstnId_PstlAdr_AdrLine2,
				this.cdtrAgt_FinInstnId_PstlAdr_AdrLine2 = cdtrAgt_FinInstnId_PstlAdr_AdrLine2);
	}

	/** The requested execution date */
	@Override
	public LocalDate getExecutionDate() {
		return reqdExctnDt;
	}

	/**
	 * Empties the debtor data that came with an imported transaction, so that the batch's own bank
	 * account is used
	 */
	public void clearDebtorInformation() {
		setDbtr_Nm(null);
		setDbtrAcct_Id_IBAN(null);
		setDbtrAgt_FinInstnId_BIC(null);
	}
}
