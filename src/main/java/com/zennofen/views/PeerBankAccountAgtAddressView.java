/*
 * Exposes the agent's name and address fields of a peer bank account to data binding; each
 * accessor reads or writes the wrapped account directly, so the view keeps no copy and an edit
 * lands in the account at once.
 */
package com.zennofen.views;

import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.CountryCode;
import com.zennofen.domain.PeerBankAccount;

/**
 * The name and address of a peer bank account's bank (its agent), which payments outside SEPA need.
 */
public class PeerBankAccountAgtAddressView extends AbstractModelObject {

	private final PeerBankAccount pba;

	/**
	 * The account must not be null: every accessor dereferences it without a check.
	 */
	public PeerBankAccountAgtAddressView(final PeerBankAccount peerBankAccount) {
		this.pba = peerBankAccount;
	}

	public String getAgtName() {
		return pba.getAgtName();
	}

	public void setAgtName(final String name) {
		pba.setAgtName(name);
	}

	public String getAgtStreet() {
		return pba.getAgtStreet();
	}

	public void setAgtStreet(final String street) {
		pba.setAgtStreet(street);
	}

	public String getAgtPostalCode() {
		return pba.getAgtPostalCode();
	}

	public void setAgtPostalCode(final String postalCode) {
		pba.setAgtPostalCode(postalCode);
	}

	public String getAgtCity() {
		return pba.getAgtCity();
	}

	public void setAgtCity(final String city) {
		pba.setAgtCity(city);
	}

	/**
	 * Unlike the other fields, the country is a CountryCode and not text, so a bound widget must
	 * supply CountryCode values.
	 */
	public CountryCode getAgtCountry() {
		return pba.getAgtCountry();
	}

	public void setAgtCountry(final CountryCode country) {
		pba.setAgtCountry(country);
	}
}
