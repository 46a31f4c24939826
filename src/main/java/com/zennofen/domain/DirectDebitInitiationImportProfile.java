/*
 * Holds one text setting for each property of a direct debit transaction except its batch link,
 * named as the properties of DirectDebitInitiation are. Each field has a getter and a setter, and
 * every setter reports the change through firePropertyChange with the old and the new value, the
 * same pattern the transaction entity follows. Properties that the transaction holds as dates,
 * enums or booleans are plain strings here. As a JPA entity, its unannotated fields are persisted
 * by default.
 */
package com.zennofen.domain;

import jakarta.persistence.Entity;

/**
 * The import and export profile of direct debits (the transactions of direct debit batches).
 */
@Entity
public class DirectDebitInitiationImportProfile extends TransactionImportProfile {

	/**
	 * The requested collection date as text; the transaction stores it as a LocalDate, and this
	 * class does no parsing or date formatting of its own.
	 */
	private String reqdColltnDt;
	/**
	 * Text for the sequence type, which the transaction holds as a SequenceType1Code stored by its
	 * enum name.
	 */
	private String seqTp;
	private String lclInstrm_Cd;
	private String mndtId;
	private String dtOfSgntr;
	/**
	 * Text for the amendment indicator, a boolean on the transaction; nothing in this class turns
	 * it into true or false.
	 */
	private String amdmntInd;
	private String orgnlMndtId;
	private String orgnlCdtrSchmeId_Nm;
	private String orgnlCdtrSchmeId_Id;
	private String orgnlDbtrAcct_Id_IBAN;
	/**
	 * Text for the debtor-changed-bank flag, which is also a boolean on the transaction.
	 */
	private String orgnlDbtrAgt_SMNDA;
	/**
	 * These four creditor settings match the transaction fields that clearCreditorInformation
	 * empties.
	 */
	private String cdtr_Nm;
	private String cdtrAcct_Id_IBAN;
	private String cdtrAgt_FinInstnId_BIC;
	private String cdtrSchmeId_Id;
	private String dbtr_Nm;
	/**
	 * Text for the debtor's country, which the transaction holds as a CountryCode enum.
	 */
	private String dbtr_PstlAdr_Ctry;
	private String dbtr_PstlAdr_AdrLine1;
	private String dbtr_PstlAdr_AdrLine2;
	private String dbtrAcct_Id_IBAN;
	private String dbtrAgt_FinInstnId_BIC;

	public String getReqdColltnDt() {
		return reqdColltnDt;
	}

	public void setReqdColltnDt(final String reqdColltnDt) {
		// Java evaluates arguments left to right, so this.reqdColltnDt is read as the old value
		// before the assignment replaces it; writing the assignment first would report the new
		// value as both old and new. Every setter below relies on this order.
		firePropertyChange("reqdColltnDt", this.reqdColltnDt, this.reqdColltnDt = reqdColltnDt);
	}

	public String getSeqTp() {
		return seqTp;
	}

	public void setSeqTp(final String seqTp) {
		firePropertyChange("seqTp", this.seqTp, this.seqTp = seqTp);
	}

	public String getLclInstrm_Cd() {
		return lclInstrm_Cd;
	}

	public void setLclInstrm_Cd(final String lclInstrm_Cd) {
		firePropertyChange("lclInstrm_Cd", this.lclInstrm_Cd, this.lclInstrm_Cd = lclInstrm_Cd);
	}

	public String getMndtId() {
		return mndtId;
	}

	public void setMndtId(final String mndtId) {
		firePropertyChange("mndtId", this.mndtId, this.mndtId = mndtId);
	}

	public String getDtOfSgntr() {
		return dtOfSgntr;
	}

	public void setDtOfSgntr(final String dtOfSgntr) {
		firePropertyChange("dtOfSgntr", this.dtOfSgntr, this.dtOfSgntr = dtOfSgntr);
	}

	public String getAmdmntInd() {
		return amdmntInd;
	}

	public void setAmdmntInd(final String amdmntInd) {
		firePropertyChange("amdmntInd", this.amdmntInd, this.amdmntInd = amdmntInd);
	}

	public String getOrgnlMndtId() {
		return orgnlMndtId;
	}

	public void setOrgnlMndtId(final String orgnlMndtId) {
		firePropertyChange("orgnlMndtId", this.orgnlMndtId, this.orgnlMndtId = orgnlMndtId);
	}

	public String getOrgnlCdtrSchmeId_Nm() {
		return orgnlCdtrSchmeId_Nm;
	}

	public void setOrgnlCdtrSchmeId_Nm(final String orgnlCdtrSchmeId_Nm) {
		firePropertyChange("orgnlCdtrSchmeId_Nm", this.orgnlCdtrSchmeId_Nm,
				this.orgnlCdtrSchmeId_Nm = orgnlCdtrSchmeId_Nm);
	}

	public String getOrgnlCdtrSchmeId_Id() {
		return orgnlCdtrSchmeId_Id;
	}

	public void setOrgnlCdtrSchmeId_Id(final String orgnlCdtrSchmeId_Id) {
		firePropertyChange("orgnlCdtrSchmeId_Id", this.orgnlCdtrSchmeId_Id,
				this.orgnlCdtrSchmeId_Id = orgnlCdtrSchmeId_Id);
	}

	public String getOrgnlDbtrAcct_Id_IBAN() {
		return orgnlDbtrAcct_Id_IBAN;
	}

	public void setOrgnlDbtrAcct_Id_IBAN(final String orgnlDbtrAcct_Id_IBAN) {
		firePropertyChange("orgnlDbtrAcct_Id_IBAN", this.orgnlDbtrAcct_Id_IBAN,
				this.orgnlDbtrAcct_Id_IBAN = orgnlDbtrAcct_Id_IBAN);
	}

	public String getOrgnlDbtrAgt_SMNDA() {
		return orgnlDbtrAgt_SMNDA;
	}

	public void setOrgnlDbtrAgt_SMNDA(final String orgnlDbtrAgt_SMNDA) {
		firePropertyChange("orgnlDbtrAgt_SMNDA", this.orgnlDbtrAgt_SMNDA, this.orgnlDbtrAgt_SMNDA = orgnlDbtrAgt_SMNDA);
	}

	public String getCdtr_Nm() {
		return cdtr_Nm;
	}

	public void setCdtr_Nm(final String cdtr_Nm) {
		firePropertyChange("cdtr_Nm", this.cdtr_Nm, this.cdtr_Nm = cdtr_Nm);
	}

	public String getCdtrAcct_Id_IBAN() {
		return cdtrAcct_Id_IBAN;
	}

	public void setCdtrAcct_Id_IBAN(final String cdtrAcct_Id_IBAN) {
		firePropertyChange("cdtrAcct_Id_IBAN", this.cdtrAcct_Id_IBAN, this.cdtrAcct_Id_IBAN = cdtrAcct_Id_IBAN);
	}

	public String getCdtrAgt_FinInstnId_BIC() {
		return cdtrAgt_FinInstnId_BIC;
	}

	public void setCdtrAgt_FinInstnId_BIC(final String cdtrAgt_FinInstnId_BIC) {
		firePropertyChange("cdtrAgt_FinInstnId_BIC", this.cdtrAgt_FinInstnId_BIC,
				this.cdtrAgt_FinInstnId_BIC = cdtrAgt_FinInstnId_BIC);
	}

	public String getCdtrSchmeId_Id() {
		return cdtrSchmeId_Id;
	}

	public void setCdtrSchmeId_Id(final String cdtrSchmeId_Id) {
		firePropertyChange("cdtrSchmeId_Id", this.cdtrSchmeId_Id, this.cdtrSchmeId_Id = cdtrSchmeId_Id);
	}

	public String getDbtr_Nm() {
		return dbtr_Nm;
	}

	public void setDbtr_Nm(final String dbtr_Nm) {
		firePropertyChange("dbtr_Nm", this.dbtr_Nm, this.dbtr_Nm = dbtr_Nm);
	}

	public String getDbtr_PstlAdr_Ctry() {
		return dbtr_PstlAdr_Ctry;
	}

	public void setDbtr_PstlAdr_Ctry(final String dbtr_PstlAdr_Ctry) {
		firePropertyChange("dbtr_PstlAdr_Ctry", this.dbtr_PstlAdr_Ctry, this.dbtr_PstlAdr_Ctry = dbtr_PstlAdr_Ctry);
	}

	public String getDbtr_PstlAdr_AdrLine1() {
		return dbtr_PstlAdr_AdrLine1;
	}

	public void setDbtr_PstlAdr_AdrLine1(final String dbtr_PstlAdr_AdrLine1) {
		firePropertyChange("dbtr_PstlAdr_AdrLine1", this.dbtr_PstlAdr_AdrLine1,
				this.dbtr_PstlAdr_AdrLine1 = dbtr_PstlAdr_AdrLine1);
	}

	public String getDbtr_PstlAdr_AdrLine2() {
		return dbtr_PstlAdr_AdrLine2;
	}

	public void setDbtr_PstlAdr_AdrLine2(final String dbtr_PstlAdr_AdrLine2) {
		firePropertyChange("dbtr_PstlAdr_AdrLine2", this.dbtr_PstlAdr_AdrLine2,
				this.dbtr_PstlAdr_AdrLine2 = dbtr_PstlAdr_AdrLine2);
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
		// Like every setter here, a null or blank argument is stored as given and reported as the
		// new value; nothing is trimmed or checked.
		firePropertyChange("dbtrAgt_FinInstnId_BIC", this.dbtrAgt_FinInstnId_BIC,
				this.dbtrAgt_FinInstnId_BIC = dbtrAgt_FinInstnId_BIC);
	}
}
