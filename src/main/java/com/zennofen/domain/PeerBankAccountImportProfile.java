/*
 * Import profile entity for the address book that adds six observable string settings, for
 * uniqueId and the agent's name, street, postal code, city and country, to those of
 * BankAccountImportProfile; each setter fires a property change with the old and new value.
 */
package com.zennofen.domain;

import jakarta.persistence.Entity;

/**
 * The import and export profile of the address book (peer bank accounts).
 */
@Entity
public class PeerBankAccountImportProfile extends BankAccountImportProfile {

	private String uniqueId;
	private String agtName;
	private String agtStreet;
	private String agtPostalCode;
	private String agtCity;
	/**
	 * A String here, while PeerBankAccount keeps agtCountry as a CountryCode enum.
	 */
	private String agtCountry;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(final String uniqueId) {
		// Only stores and notifies; no check of the value is made here.
		firePropertyChange("uniqueId", this.uniqueId, this.uniqueId = uniqueId);
	}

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

	public String getAgtCountry() {
		return agtCountry;
	}

	public void setAgtCountry(final String agtCountry) {
		firePropertyChange("agtCountry", this.agtCountry, this.agtCountry = agtCountry);
	}
}
