package com.zennofen.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A bank account in the address book: a debtor collected from by direct debit or a creditor paid by
 * credit transfer, with its mandates, its group memberships and its transaction history (the
 * transactions with this account, linked when batches are made and by the history rebuild).
 */
@Entity
public class PeerBankAccount extends BankAccount {

	@Column(length = 35)
	private String uniqueId;

	@Column(length = 140)
	private String agtName;

	@Column(length = 140)
	private String agtStreet;

	@Column(length = 16)
	private String agtPostalCode;

	@Column(length = 140)
	private String agtCity;

	@Enumerated(EnumType.STRING)
	private CountryCode agtCountry;

	@OneToMany(mappedBy = "debtor", cascade = CascadeType.ALL)
	@OrderBy("signatureDate")
	private List<DirectDebitMandate> mandates = new ArrayList<>();

	@OneToMany(mappedBy = "peerBankAccount", cascade = CascadeType.REMOVE)
	private Set<PeerBankAccountGroupMembership> groupMemberships = new LinkedHashSet<>();

	@ManyToMany
	@JoinTable(name = "DIRECTDEBITHISTORY", joinColumns = @JoinColumn(name = "PEERBANKACCOUNT_ID"),
			inverseJoinColumns = @JoinColumn(name = "DIRECTDEBITINITIATION_ID"))
	private Set<DirectDebitInitiation> directDebitTransactions = new LinkedHashSet<>();

	@ManyToMany
	@JoinTable(name = "CREDITTRANSFERHISTORY", joinColumns = @JoinColumn(name = "PEERBANKACCOUNT_ID"),
			inverseJoinColumns = @JoinColumn(name = "CREDITTRANSFERINITIATION_ID"))
	private Set<CreditTransferInitiation> creditTransferTransactions = new LinkedHashSet<>();

	/** @return the business's own identification of the account holder (e.g. a customer number) */
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(final String uniqueId) {
		firePropertyChange("uniqueId", this.uniqueId, this.uniqueId = uniqueId);
	}

	/** @return the name of the account's bank (the agent), needed outside SEPA */
	public String getAgtName() {
		return agtName;
	}

	public void setAgtName(final String agtName) {
		firePropertyChange("agtName", this.agtName, this.agtName = agtName);
	}

	public String getAgtStreet() {
		return agtStreet;
	}

	public void setAgtStreet(final String agtStreet) {
		firePropertyChange("agtStreet", this.agtStreet, this.agtStreet = agtStreet);
	}

	public String getAgtPostalCode() {
		return agtPostalCode;
	}

	public void setAgtPostalCode(final String agtPostalCode) {
		firePropertyChange("agtPostalCode", this.agtPostalCode, this.agtPostalCode = agtPostalCode);
	}

	public String getAgtCity() {
		return agtCity;
	}

	public void setAgtCity(final String agtCity) {
		firePropertyChange("agtCity", this.agtCity, this.agtCity = agtCity);
	}

	public CountryCode getAgtCountry() {
		return agtCountry;
	}

	public void setAgtCountry(final CountryCode agtCountry) {
		firePropertyChange("agtCountry", this.agtCountry, this.agtCountry = agtCountry);
	}

	/** @return the mandates of which this account is the debtor, kept in step by {@link DirectDebitMandate#setDebtor} */
	public List<DirectDebitMandate> getMandates() {
		return mandates;
	}

	public Set<PeerBankAccountGroupMembership> getGroupMemberships() {
		return groupMemberships;
	}

	/** @return the transaction history: the direct debits collected from this account, as last rebuilt */
	public Set<DirectDebitInitiation> getDirectDebitTransactions() {
		return directDebitTransactions;
	}

	/** @return the transaction history: the credit transfers paid to this account, as last rebuilt */
	public Set<CreditTransferInitiation> getCreditTransferTransactions() {
		return creditTransferTransactions;
	}
}
