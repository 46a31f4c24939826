package com.zennofen.domain;

import jakarta.persistence.Entity;

/**
 * The import and export profile of direct debit mandates. Besides the mandate's own properties it
 * names the columns that find the mandate's debtor (by IBAN) and direct debit contract (by creditor
 * identifier).
 */
@Entity
public class DirectDebitMandateImportProfile extends ImportProfile {

	private String mandateReference;
	private String signatureDate;
	private String seqTp;
	private String status;
	private String defaultAmount;
	private String defaultCurrency;
	private String debtorIban;
	private String creditorId;

	public String getMandateReference() {
		return mandateReference;
	}

	public void setMandateReference(final String mandateReference) {
		firePropertyChange("mandateReference", this.mandateReference, this.mandateReference = mandateReference);
	}

	public String getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(final String signatureDate) {
		firePropertyChange("signatureDate", this.signatureDate, this.signatureDate = signatureDate);
	}

	public String getSeqTp() {
		return seqTp;
	}

	public void setSeqTp(final String seqTp) {
		firePropertyChange("seqTp", this.seqTp, this.seqTp = seqTp);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		firePropertyChange("status", this.status, this.status = status);
	}

	public String getDefaultAmount() {
		return defaultAmount;
	}

	public void setDefaultAmount(final String defaultAmount) {
		firePropertyChange("defaultAmount", this.defaultAmount, this.defaultAmount = defaultAmount);
	}

	public String getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(final String defaultCurrency) {
		firePropertyChange("defaultCurrency", this.defaultCurrency, this.defaultCurrency = defaultCurrency);
	}

	/** The column with the IBAN of the debtor, whose peer bank account the mandate belongs to */
	public String getDebtorIban() {
		return debtorIban;
	}

	public void setDebtorIban(final String debtorIban) {
		firePropertyChange("debtorIban", this.debtorIban, this.debtorIban = debtorIban);
	}

	/** The column with the creditor identifier of the mandate's direct debit contract */
	public String getCreditorId() {
		return creditorId;
	}

	public void setCreditorId(final String creditorId) {
		firePropertyChange("creditorId", this.creditorId, this.creditorId = creditorId);
	}
}
