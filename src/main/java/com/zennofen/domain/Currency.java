package com.zennofen.domain;

/**
 * The ISO 4217 currencies that an amount of a transaction can be in: the euro of SEPA and the
 * other currencies of the SEPA countries.
 */
public enum Currency {
	EUR,
	BGN,
	CHF,
	CZK,
	DKK,
	GBP,
	HUF,
	ISK,
	NOK,
	PLN,
	RON,
	SEK;

	/** The number of digits after the decimal point that amounts in this currency have */
	public int getDefaultFractionDigits() {
		return java.util.Currency.getInstance(name()).getDefaultFractionDigits();
	}
}
