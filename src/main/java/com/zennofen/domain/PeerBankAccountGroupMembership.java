/*
 * Entity joining one peer bank account to one group, holding what a batch from that group collects
 * from and pays to the member, each with amount, currency and remittance text, plus an optional
 * mandate. This side owns both links through its join columns, while the account and the group
 * each keep an inverse set mapped by these fields. Every setter fires a property change with the
 * old and new value, and copy reuses the setters so listeners see each copied value.
 */
package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.math.BigDecimal;

/**
 * A peer bank account's membership of a group: what a batch made from the group collects from the
 * member by direct debit (amount, currency, remittance information, under which mandate) and pays
 * the member by credit transfer.
 */
@Entity
public class PeerBankAccountGroupMembership extends AbstractModelObject {

	/**
	 * Identity generated by the database; stays 0 until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Required link; setting it does not add this membership to the account's groupMemberships
	 * set, and removing the account removes its memberships by cascade.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "PEERBANKACCOUNT_ID")
	private PeerBankAccount peerBankAccount;

	/**
	 * Required link; the group cascades persist, merge, remove and refresh to its memberships, so
	 * memberships in its set are stored and deleted with it.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "PEERBANKACCOUNTGROUP_ID")
	private PeerBankAccountGroup peerBankAccountGroup;

	/**
	 * May be null, unlike the two links above.
	 */
	@ManyToOne
	@JoinColumn(name = "DIRECTDEBITMANDATE_ID")
	private DirectDebitMandate directDebitMandate;

	/**
	 * Up to 13 digits before the decimal point and 5 after, so 12.5 is stored as 12.50000.
	 */
	@Column(precision = 18, scale = 5)
	private BigDecimal directDebitAmount;

	/**
	 * Defaults to EUR for a new membership and is stored by constant name.
	 */
	@Enumerated(EnumType.STRING)
	private Currency directDebitCurrency = Currency.EUR;

	@Column(length = 140)
	private String directDebitRemittanceInformation;

	@Column(precision = 18, scale = 5)
	private BigDecimal creditTransferAmount;

	/**
	 * Also defaults to EUR, independent of the direct debit currency.
	 */
	@Enumerated(EnumType.STRING)
	private Currency creditTransferCurrency = Currency.EUR;

	@Column(length = 140)
	private String creditTransferRemittanceInformation;

	public long getId() {
		return id;
	}

	/** Takes over the amounts, currencies and remittance information of another membership */
	public void copy(final PeerBankAccountGroupMembership template) {
		// Account, group, mandate and id are left as they are; a null template throws
		// NullPointerException at the first getter.
		setDirectDebitAmount(template.getDirectDebitAmount());
		setDirectDebitCurrency(template.getDirectDebitCurrency());
		setDirectDebitRemittanceInformation(template.getDirectDebitRemittanceInformation());
		setCreditTransferAmount(template.getCreditTransferAmount());
		setCreditTransferCurrency(template.getCreditTransferCurrency());
		setCreditTransferRemittanceInformation(template.getCreditTransferRemittanceInformation());
	}

	public PeerBankAccount getPeerBankAccount() {
		return peerBankAccount;
	}

	public void setPeerBankAccount(final PeerBankAccount peerBankAccount) {
		// Java reads the old value before the assignment in the argument list runs, so the event
		// carries both old and new.
		firePropertyChange("peerBankAccount", this.peerBankAccount, this.peerBankAccount = peerBankAccount);
	}

	public PeerBankAccountGroup getPeerBankAccountGroup() {
		return peerBankAccountGroup;
	}

	public void setPeerBankAccountGroup(final PeerBankAccountGroup peerBankAccountGroup) {
		firePropertyChange("peerBankAccountGroup", this.peerBankAccountGroup,
				this.peerBankAccountGroup = peerBankAccountGroup);
	}

	public DirectDebitMandate getDirectDebitMandate() {
		return directDebitMandate;
	}

	public void setDirectDebitMandate(final DirectDebitMandate directDebitMandate) {
		firePropertyChange("directDebitMandate", this.directDebitMandate,
				this.directDebitMandate = directDebitMandate);
	}

	/** @return the amount collected from the member by direct debit, or null for none */
	public BigDecimal getDirectDebitAmount() {
		return directDebitAmount;
	}

	public void setDirectDebitAmount(final BigDecimal directDebitAmount) {
		firePropertyChange("directDebitAmount", this.directDebitAmount, this.directDebitAmount = directDebitAmount);
	}

	public Currency getDirectDebitCurrency() {
		return directDebitCurrency;
	}

	public void setDirectDebitCurrency(final Currency directDebitCurrency) {
		firePropertyChange("directDebitCurrency", this.directDebitCurrency,
				this.directDebitCurrency = directDebitCurrency);
	}

	public String getDirectDebitRemittanceInformation() {
		return directDebitRemittanceInformation;
	}

	public void setDirectDebitRemittanceInformation(final String directDebitRemittanceInformation) {
		firePropertyChange("directDebitRemittanceInformation", this.directDebitRemittanceInformation,
				this.directDebitRemittanceInformation = directDebitRemittanceInformation);
	}

	/** @return the amount paid to the member by credit transfer, or null for none */
	public BigDecimal getCreditTransferAmount() {
		return creditTransferAmount;
	}

	public void setCreditTransferAmount(final BigDecimal creditTransferAmount) {
		firePropertyChange("creditTransferAmount", this.creditTransferAmount,
				this.creditTransferAmount = creditTransferAmount);
	}

	public Currency getCreditTransferCurrency() {
		return creditTransferCurrency;
	}

	public void setCreditTransferCurrency(final Currency creditTransferCurrency) {
		firePropertyChange("creditTransferCurrency", this.creditTransferCurrency,
				this.creditTransferCurrency = creditTransferCurrency);
	}

	public String getCreditTransferRemittanceInformation() {
		return creditTransferRemittanceInformation;
	}

	public void setCreditTransferRemittanceInformation(final String creditTransferRemittanceInformation) {
		firePropertyChange("creditTransferRemittanceInformation", this.creditTransferRemittanceInformation,
				this.creditTransferRemittanceInformation = creditTransferRemittanceInformation);
	}
}
