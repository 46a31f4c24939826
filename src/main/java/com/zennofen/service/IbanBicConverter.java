package com.zennofen.service;

import com.google.inject.ImplementedBy;

/**
 * Converts Dutch account numbers to IBANs and finds the BIC of a Dutch IBAN from its bank code.
 */
@ImplementedBy(IbanBicConverterImpl.class)
public interface IbanBicConverter {

	/**
	 * The IBAN of a Dutch account number (dots and spaces aside) at the bank with the four-letter code of
	 * Dutch IBANs. Giro numbers (up to 7 digits) are ING's and need no code; longer numbers must pass the
	 * eleven test.
	 *
	 * @return the IBAN, or null if the number is no Dutch account number or the bank is unknown
	 */
	String getIban(String accountNumber, String bankCode);

	/** @return the BIC of the bank of a Dutch IBAN, or null for other IBANs and unknown banks */
	String getBic(String iban);

	/** @return the two check digits of the IBAN of the country code and the domestic account number (BBAN) */
	String getCheckDigits(String countryCode, String bban);
}
