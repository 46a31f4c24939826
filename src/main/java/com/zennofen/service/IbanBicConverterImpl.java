/*
 * Builds Dutch IBANs from account numbers, computes IBAN check digits and looks up the BIC for the
 * bank code of a Dutch IBAN.
 */
package com.zennofen.service;

import com.zennofen.validation.IbanValidator;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts Dutch account numbers to IBANs and finds BICs with the table of the bank codes of Dutch
 * IBANs and their banks' BICs for SEPA payments (as the Dutch Payments Association lists them).
 */
public class IbanBicConverterImpl implements IbanBicConverter {

	private static final Map<String, String> BIC_BY_BANK_CODE = Map.ofEntries(Map.entry("ABNA", "ABNANL2A"),
			Map.entry("AEGO", "AEGONL2U"), Map.entry("ASNB", "ASNBNL21"), Map.entry("BICK", "BICKNL2A"),
			Map.entry("BNGH", "BNGHNL2G"), Map.entry("BUNQ", "BUNQNL2A"), Map.entry("DEUT", "DEUTNL2A"),
			Map.entry("FVLB", "FVLBNL22"), Map.entry("HAND", "HANDNL2A"), Map.entry("INGB", "INGBNL2A"),
			Map.entry("ISBK", "ISBKNL2A"), Map.entry("KNAB", "KNABNL2H"), Map.entry("NWAB", "NWABNL2G"),
			Map.entry("RABO", "RABONL2U"), Map.entry("RBRB", "RBRBNL21"), Map.entry("SNSB", "SNSBNL2A"),
			Map.entry("TRIO", "TRIONL2U"));

	@Override
	public String getIban(final String accountNumber, final String bankCode) {
		final String number = StringUtils.remove(StringUtils.deleteWhitespace(StringUtils.defaultString(accountNumber)), '.');
		// Whitespace and dots are removed first, so "12.34.56" becomes "123456"; anything but one
		// to ten digits, or all zeros, gives null.
		if (!number.matches("[0-9]{1,10}") || Long.parseLong(number) == 0) {
			return null;
		}
		final String padded = StringUtils.leftPad(number, 10, '0');
		String bank = StringUtils.upperCase(StringUtils.trimToNull(bankCode));
		// Numbers of up to seven digits are taken as giro numbers, with INGB as the bank when none
		// is given; longer numbers must pass the eleven test.
		if (number.length() <= 7) {
			bank = null == bank ? "INGB" : bank;
		} else if (!passesElevenTest(padded)) {
			return null;
		}
		// The bank code must be four letters, as the IBAN format needs.
		if (null == bank || !bank.matches("[A-Z]{4}")) {
			return null;
		}
		return "NL" + getCheckDigits("NL", bank + padded) + bank + padded;
	}

	@Override
	public String getBic(final String iban) {
		final String normalized = IbanValidator.normalize(iban);
		// Only a Dutch IBAN of 18 characters is looked up; characters 4 to 7 hold the bank code,
		// and a code missing from the table gives null.
		return null == normalized || !normalized.matches("NL[0-9]{2}[A-Z]{4}[0-9]{10}") ? null
				: BIC_BY_BANK_CODE.get(normalized.substring(4, 8));
	}

	@Override
	public String getCheckDigits(final String countryCode, final String bban) {
		final int checkDigits = 98 - IbanValidator.mod97(IbanValidator.normalize(bban) + countryCode.toUpperCase() + "00");
		// The check digits are 98 minus the remainder, zero-padded to two digits, so 5 becomes
		// "05".
		return String.format("%02d", checkDigits);
	}

	/**
	 * Weights the ten digits 10 down to 1: "0123456789" sums to 165, which is 15 times 11, so it
	 * passes.
	 */
	private static boolean passesElevenTest(final String tenDigits) {
		int sum = 0;
		for (int i = 0; i < 10; i++) {
			sum += (10 - i) * (tenDigits.charAt(i) - '0');
		}
		return sum % 11 == 0;
	}
}
