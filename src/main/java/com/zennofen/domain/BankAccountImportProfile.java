/*
 * Each field holds, as a string, the input column that feeds the bank account property of the same
 * name. Subclasses add the columns of their own account kind. Like the model objects, every setter
 * fires a property change event with the old and new value, so a profile can be edited through
 * bound views.
 */
package com.zennofen.domain;

import jakarta.persistence.Entity;

/**
 * The columns of the properties common to own and peer bank accounts.
 */
@Entity
public abstract class BankAccountImportProfile extends ImportProfile {

	private String name;
	private String iban;
	private String bic;
	private String accountNumber;
	private String street;
	private String postalCode;
	private String city;
	/**
	 * A String rather than the CountryCode enum of BankAccount, because it names a column, not a
	 * country.
	 */
	private String country;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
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

	public String getCountry() {
		return country;
	}

	public void setCountry(final String country) {
		firePropertyChange("country", this.country, this.country = country);
	}
}
