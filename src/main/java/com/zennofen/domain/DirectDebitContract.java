/*
 * Stores a direct debit contract as a JPA entity: a creditor identifier that is unique among
 * stored contracts, with the creditor's name and address. Each setter reports its change through
 * firePropertyChange, and toString builds a text label from the identifier and the name.
 */
package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * A direct debit contract with the bank: the creditor identifier under which the business collects,
 * with the creditor's name and address.
 */
@Entity
public class DirectDebitContract extends AbstractModelObject {

	/**
	 * The database assigns the id on insert (IDENTITY), so a new contract that has not been saved
	 * reads 0.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * The unique constraint keeps two stored contracts from sharing a creditor identifier.
	 */
	@Column(length = 35, unique = true)
	private String creditorId;

	@Column(length = 140)
	private String name;

	@Column(length = 140)
	private String street;

	@Column(length = 16)
	private String postalCode;

	@Column(length = 140)
	private String city;

	/**
	 * Stored by enum name; unlike the other columns, no length is set.
	 */
	@Enumerated(EnumType.STRING)
	private CountryCode country;

	public long getId() {
		return id;
	}

	public String getCreditorId() {
		return creditorId;
	}

	public void setCreditorId(final String creditorId) {
		firePropertyChange("creditorId", this.creditorId, this.creditorId = creditorId);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		firePropertyChange("name", this.name, this.name = name);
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
		// Without a name, the label is just the identifier, and String.valueOf turns a null
		// identifier into the text null; with a name, creditorId ABC and name Shop give ABC
		// (Shop).
		return null == name ? String.valueOf(creditorId) : creditorId + " (" + name + ")";
	}
}
