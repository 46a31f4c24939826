/*
 * A mapped superclass, so it has no table of its own: each entity subclass gets these columns for
 * the holder's name and address, IBAN, BIC and a domestic account number. The getters return the
 * fields as stored, and the setters keep them observable for bound views.
 */
package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * The common part of own and peer bank accounts: the holder's name and address and the account's
 * IBAN and BIC.
 */
@MappedSuperclass
public abstract class BankAccount extends AbstractModelObject {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(length = 140)
	private String name;

	@Column(length = 34)
	private String iban;

	@Column(length = 11)
	private String bic;

	@Column(length = 34)
	private String accountNumber;

	@Column(length = 140)
	private String street;

	@Column(length = 16)
	private String postalCode;

	@Column(length = 140)
	private String city;

	@Enumerated(EnumType.STRING)
	private CountryCode country;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		// The old value is read before the assignment in the argument list runs, so listeners get
		// the old and new values. PropertyChangeSupport fires nothing when both are equal and
		// non-null.
		firePropertyChange("name", this.name, this.name = name);
	}

	public String getIban() {
		return iban;
	}

	public void setIban(final String iban) {
		firePropertyChange("iban", this.iban, this.iban = iban);
	}

	public String getBic() {
		return bic;
	}

	public void setBic(final String bic) {
		firePropertyChange("bic", this.bic, this.bic = bic);
	}

	/** @return the domestic account number, for accounts without an IBAN or from before it */
	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(final String accountNumber) {
		firePropertyChange("accountNumber", this.accountNumber, this.accountNumber = accountNumber);
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(final String street) {
		firePropertyChange("street", this.street, this.street = street);
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(final String postalCode) {
		firePropertyChange("postalCode", this.postalCode, this.postalCode = postalCode);
	}

	public String getCity() {
		return city;
	}

	public void setCity(final String city) {
		firePropertyChange("city", this.city, this.city = city);
	}

	public CountryCode getCountry() {
		return country;
	}

	public void setCountry(final CountryCode country) {
		firePropertyChange("country", this.country, this.country = country);
	}

	@Override
	public String toString() {
		// Shows "name (IBAN)". Without a name only the IBAN is shown, and a missing IBAN shows as
		// "null" in either form.
		return null == name ? String.valueOf(iban) : name + " (" + iban + ")";
	}
}
