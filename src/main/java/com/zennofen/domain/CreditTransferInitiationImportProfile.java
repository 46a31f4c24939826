/*
 * Keeps one text setting for each credit transfer property that an import profile handles, each
 * field named like the matching CreditTransferInitiation property. Every value is a String, even
 * where the transaction property is a date or a country code, so any conversion is left to the
 * code that reads the profile. Each setter reports its change through firePropertyChange, passing
 * the old value before the assignment replaces it.
 */
package com.zennofen.domain;

import jakarta.persistence.Entity;

/**
 * The import and export profile of credit transfers (the transactions of credit transfer batches).
 */
@Entity
public class CreditTransferInitiationImportProfile extends TransactionImportProfile {

	private String reqdExctnDt;
	private String instrPrty;
	private String svcLvl_Cd;
	private String chrgBr;
	private String dbtr_Nm;
	private String dbtrAcct_Id_IBAN;
	private String dbtrAgt_FinInstnId_BIC;
	private String cdtr_Nm;
	/**
	 * Held as text here, although the transaction's creditor country is a CountryCode enum.
	 */
	private String cdtr_PstlAdr_Ctry;
	private String cdtr_PstlAdr_AdrLine1;
	private String cdtr_PstlAdr_AdrLine2;
	private String cdtrAcct_Id_IBAN;
	private String cdtrAcct_Id_Othr_Id;
	private String cdtrAgt_FinInstnId_BIC;
	private String cdtrAgt_FinInstnId_Nm;
	private String cdtrAgt_FinInstnId_PstlAdr_Ctry;
	private String cdtrAgt_FinInstnId_PstlAdr_AdrLine1;
	private String cdtrAgt_FinInstnId_PstlAdr_AdrLine2;

	/**
	 * Returns the stored text unchanged; every field of this class is null until its setter is
	 * called.
	 */
	public String getReqdExctnDt() {
		return reqdExctnDt;
	}

	public void setReqdExctnDt(final String reqdExctnDt) {
		// Java evaluates the arguments left to right, so this.reqdExctnDt is read as the old value
		// before the assignment in the third argument stores the new one; with the last two
		// arguments swapped, the new value would be passed twice.
		firePropertyChange("reqdExctnDt", this.reqdExctnDt, this.reqdExctnDt = reqdExctnDt);
	}

	public String getInstrPrty() {
		return instrPrty;
	}

	public void setInstrPrty(final String instrPrty) {
		firePropertyChange("instrPrty", this.instrPrty, this.instrPrty = instrPrty);
	}

	public String getSvcLvl_Cd() {
		return svcLvl_Cd;
	}

	public void setSvcLvl_Cd(final String svcLvl_Cd) {
		firePropertyChange("svcLvl_Cd", this.svcLvl_Cd, this.svcLvl_Cd = svcLvl_Cd);
	}

	public String getChrgBr() {
		return chrgBr;
	}

	public void setChrgBr(final String chrgBr) {
		firePropertyChange("chrgBr", this.chrgBr, this.chrgBr = chrgBr);
	}

	public String getDbtr_Nm() {
		return dbtr_Nm;
	}

	public void setDbtr_Nm(final String dbtr_Nm) {
		firePropertyChange("dbtr_Nm", this.dbtr_Nm, this.dbtr_Nm = dbtr_Nm);
	}

	public String getDbtrAcct_Id_IBAN() {
		return dbtrAcct_Id_IBAN;
	}

	public void setDbtrAcct_Id_IBAN(final String dbtrAcct_Id_IBAN) {
		firePropertyChange("dbtrAcct_Id_IBAN", this.dbtrAcct_Id_IBAN, this.dbtrAcct_Id_IBAN = dbtrAcct_Id_IBAN);
	}

	public String getDbtrAgt_FinInstnId_BIC() {
		return dbtrAgt_FinInstnId_BIC;
	}

	public void setDbtrAgt_FinInstnId_BIC(final String dbtrAgt_FinInstnId_BIC) {
		// The arguments are split over two lines, but the same order holds: the old BIC is read
		// first, then the field is assigned and the new value is passed.
		firePropertyChange("dbtrAgt_FinInstnId_BIC", this.dbtrAgt_FinInstnId_BIC,
				this.dbtrAgt_FinInstnId_BIC = dbtrAgt_FinInstnId_BIC);
	}

	public String getCdtr_Nm() {
		return cdtr_Nm;
	}

	public void setCdtr_Nm(final String cdtr_Nm) {
		firePropertyChange("cdtr_Nm", this.cdtr_Nm, this.cdtr_Nm = cdtr_Nm);
	}

	public String getCdtr_PstlAdr_Ctry() {
		return cdtr_PstlAdr_Ctry;
	}

	public void setCdtr_PstlAdr_Ctry(final String cdtr_PstlAdr_Ctry) {
		firePropertyChange("cdtr_PstlAdr_Ctry", this.cdtr_PstlAdr_Ctry, this.cdtr_PstlAdr_Ctry = cdtr_PstlAdr_Ctry);
	}

	public String getCdtr_PstlAdr_AdrLine1() {
		return cdtr_PstlAdr_AdrLine1;
	}

	public void setCdtr_PstlAdr_AdrLine1(final String cdtr_PstlAdr_AdrLine1) {
		firePropertyChange("cdtr_PstlAdr_AdrLine1", this.cdtr_PstlAdr_AdrLine1,
				this.cdtr_PstlAdr_AdrLine1 = cdtr_PstlAdr_AdrLine1);
	}

	public String getCdtr_PstlAdr_AdrLine2() {
		return cdtr_PstlAdr_AdrLine2;
	}

	public void setCdtr_PstlAdr_AdrLine2(final String cdtr_PstlAdr_AdrLine2) {
		firePropertyChange("cdtr_PstlAdr_AdrLine2", this.cdtr_PstlAdr_AdrLine2,
				this.cdtr_PstlAdr_AdrLine2 = cdtr_PstlAdr_AdrLine2);
	}

	public String getCdtrAcct_Id_IBAN() {
		return cdtrAcct_Id_IBAN;
	}

	public void setCdtrAcct_Id_IBAN(final String cdtrAcct_Id_IBAN) {
		firePropertyChange("cdtrAcct_Id_IBAN", this.cdtrAcct_Id_IBAN, this.cdtrAcct_Id_IBAN = cdtrAcct_Id_IBAN);
	}

	public String getCdtrAcct_Id_Othr_Id() {
		return cdtrAcct_Id_Othr_Id;
	}

	public void setCdtrAcct_Id_Othr_Id(final String cdtrAcct_Id_Othr_Id) {
		firePropertyChange("cdtrAcct_Id_Othr_Id", this.cdtrAcct_Id_Othr_Id,
				this.cdtrAcct_Id_Othr_Id = cdtrAcct_Id_Othr_Id);
	}

	public String getCdtrAgt_FinInstnId_BIC() {
		return cdtrAgt_FinInstnId_BIC;
	}

	public void setCdtrAgt_FinInstnId_BIC(final String cdtrAgt_FinInstnId_BIC) {
		firePropertyChange("cdtrAgt_FinInstnId_BIC", this.cdtrAgt_FinInstnId_BIC,
				this.cdtrAgt_FinInstnId_BIC = cdtrAgt_FinInstnId_BIC);
	}

	public String getCdtrAgt_FinInstnId_Nm() {
		return cdtrAgt_FinInstnId_Nm;
	}

	public void setCdtrAgt_FinInstnId_Nm(final String cdtrAgt_FinInstnId_Nm) {
		firePropertyChange("cdtrAgt_FinInstnId_Nm", this.cdtrAgt_FinInstnId_Nm,
				this.cdtrAgt_FinInstnId_Nm = cdtrAgt_FinInstnId_Nm);
	}

	public String getCdtrAgt_FinInstnId_PstlAdr_Ctry() {
		return cdtrAgt_FinInstnId_PstlAdr_Ctry;
	}

	/**
	 * The text counterpart of the transaction's CountryCode for the creditor's bank, like
	 * cdtr_PstlAdr_Ctry.
	 */
	public void setCdtrAgt_FinInstnId_PstlAdr_Ctry(final String cdtrAgt_FinInstnId_PstlAdr_Ctry) {
		firePropertyChange("cdtrAgt_FinInstnId_PstlAdr_Ctry", this.cdtrAgt_FinInstnId_PstlAdr_Ctry,
				this.cdtrAgt_FinInstnId_PstlAdr_Ctry = cdtrAgt_FinInstnId_PstlAdr_Ctry);
	}

	public String getCdtrAgt_FinInstnId_PstlAdr_AdrLine1() {
		return cdtrAgt_FinInstnId_PstlAdr_AdrLine1;
	}

	public void setCdtrAgt_FinInstnId_PstlAdr_AdrLine1(final String cdtrAgt_FinInstnId_PstlAdr_AdrLine1) {
		firePropertyChange("cdtrAgt_FinInstnId_PstlAdr_AdrLine1", this.cdtrAgt_FinInstnId_PstlAdr_AdrLine1,
				this.cdtrAgt_FinInstnId_PstlAdr_AdrLine1 = cdtrAgt_FinInstnId_PstlAdr_AdrLine1);
	}

	public String getCdtrAgt_FinInstnId_PstlAdr_AdrLine2() {
		return cdtrAgt_FinInstnId_PstlAdr_AdrLine2;
	}

	/**
	 * The last of the eighteen text properties; each follows the same field, getter and setter
	 * pattern.
	 */
	public void setCdtrAgt_FinInstnId_PstlAdr_AdrLine2(final String cdtrAgt_FinInstnId_PstlAdr_AdrLine2) {
		firePropertyChange("cdtrAgt_FinInstnId_PstlAdr_AdrLine2", this.cdtrAgt_FinInstnId_PstlAdr_AdrLine2,
				this.cdtrAgt_FinInstnId_PstlAdr_AdrLine2 = cdtrAgt_FinInstnId_PstlAdr_AdrLine2);
	}
}
