package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import iso.std.iso._20022.tech.xsd.pain_001_001.ChargeBearerType1Code;

/**
 * An account of the business itself, from which batches are exported: the creditor account of
 * direct debits (under its direct debit contract) and the debtor account of credit transfers, with
 * its export settings and transaction limits.
 */
@Entity
public class OwnBankAccount extends BankAccount {

	@ManyToOne
	@JoinColumn(name = "DIRECTDEBITCONTRACT_ID")
	private DirectDebitContract directDebitContract;

	@Column(length = 35)
	private String initgPty_Id_OrgId_Othr_Id;

	@Enumerated(EnumType.STRING)
	private SddFormat defaultSddFormat = SddFormat.SEPA;

	@Enumerated(EnumType.STRING)
	private SctFormat defaultSctFormat = SctFormat.SEPA;

	@Enumerated(EnumType.STRING)
	private NonSepaCtFormat nonSepaCtFormat;

	@Enumerated(EnumType.STRING)
	@Column(length = 4)
	private ChargeBearerType1Code defaultCtChargeBearer;

	private boolean omitBicInSepaPayments;

	@Enumerated(EnumType.STRING)
	private HashType appendedHashSdd;

	@Enumerated(EnumType.STRING)
	private HashType appendedHashSct;

	@Enumerated(EnumType.STRING)
	private HashEncoding hashEncoding = HashEncoding.HEX;

	@Embedded
	private TransactionLimits transactionLimits = new TransactionLimits();

	public ChargeBearerType1Code getDefaultCtChargeBearer() {
		return defaultCtChargeBearer;
	}

	public void setDefaultCtChargeBearer(final ChargeBearerType1Code defaultCtChargeBearer) {
		firePropertyChange("defaultCtChargeBearer", this.defaultCtChargeBearer,
				this.defaultCtChargeBearer = defaultCtChargeBearer);
	}

	public DirectDebitContract getDirectDebitContract() {
		return directDebitContract;
	}

	public void setDirectDebitContract(final DirectDebitContract directDebitContract) {
		firePropertyChange("directDebitContract", this.directDebitContract,
				this.directDebitContract = directDebitContract);
	}

	/**
	 * @return the identification of the business as initiating party (InitgPty/Id/OrgId/Othr/Id): the
	 *         CUC code that the Italian formats need
	 */
	public String getInitgPty_Id_OrgId_Othr_Id() {
		return initgPty_Id_OrgId_Othr_Id;
	}

	public void setInitgPty_Id_OrgId_Othr_Id(final String initgPty_Id_OrgId_Othr_Id) {
		firePropertyChange("initgPty_Id_OrgId_Othr_Id", this.initgPty_Id_OrgId_Othr_Id,
				this.initgPty_Id_OrgId_Othr_Id = initgPty_Id_OrgId_Othr_Id);
	}

	public SddFormat getDefaultSddFormat() {
		return defaultSddFormat;
	}

	public void setDefaultSddFormat(final SddFormat defaultSddFormat) {
		firePropertyChange("defaultSddFormat", this.defaultSddFormat, this.defaultSddFormat = defaultSddFormat);
	}

	public SctFormat getDefaultSctFormat() {
		return defaultSctFormat;
	}

	public void setDefaultSctFormat(final SctFormat defaultSctFormat) {
		firePropertyChange("defaultSctFormat", this.defaultSctFormat, this.defaultSctFormat = defaultSctFormat);
	}

	/** @return the format of credit transfer batches that are not SEPA compliant, or null when not chosen yet */
	public NonSepaCtFormat getNonSepaCtFormat() {
		return nonSepaCtFormat;
	}

	public void setNonSepaCtFormat(final NonSepaCtFormat nonSepaCtFormat) {
		firePropertyChange("nonSepaCtFormat", this.nonSepaCtFormat, this.nonSepaCtFormat = nonSepaCtFormat);
	}

	/** @return whether the BICs are left out of SEPA payments (IBAN only) */
	public boolean isOmitBicInSepaPayments() {
		return omitBicInSepaPayments;
	}

	public void setOmitBicInSepaPayments(final boolean omitBicInSepaPayments) {
		firePropertyChange("omitBicInSepaPayments", this.omitBicInSepaPayments,
				this.omitBicInSepaPayments = omitBicInSepaPayments);
	}

	/** @return the hash appended to saved direct debit files, or null for none */
	public HashType getAppendedHashSdd() {
		return appendedHashSdd;
	}

	public void setAppendedHashSdd(final HashType appendedHashSdd) {
		firePropertyChange("appendedHashSdd", this.appendedHashSdd, this.appendedHashSdd = appendedHashSdd);
	}

	/** @return the hash appended to saved credit transfer files, or null for none */
	public HashType getAppendedHashSct() {
		return appendedHashSct;
	}

	public void setAppendedHashSct(final HashType appendedHashSct) {
		firePropertyChange("appendedHashSct", this.appendedHashSct, this.appendedHashSct = appendedHashSct);
	}

	/** @return how the appended hash is written */
	public HashEncoding getHashEncoding() {
		return hashEncoding;
	}

	public void setHashEncoding(final HashEncoding hashEncoding) {
		firePropertyChange("hashEncoding", this.hashEncoding, this.hashEncoding = hashEncoding);
	}

	/** @return the limits of the batches exported from this account; never null */
	public TransactionLimits getTransactionLimits() {
		if (null == transactionLimits) {
			transactionLimits = new TransactionLimits();
		}
		return transactionLimits;
	}

	public void setTransactionLimits(final TransactionLimits transactionLimits) {
		firePropertyChange("transactionLimits", this.transactionLimits, this.transactionLimits = transactionLimits);
	}
}
