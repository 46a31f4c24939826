/*
 * Makes one address book entry per call: a random name, an id from the sequence number, and IBAN,
 * BIC and address all drawn from one random bank, so the account and address countries agree.
 */
package com.zennofen.testdata;

import com.zennofen.domain.CountryCode;
import com.zennofen.domain.PeerBankAccount;

/**
 * Test address book entries: people with valid IBANs, the BICs of their banks and addresses in the
 * banks' countries.
 */
public class PeerBankAccountData extends TestData<PeerBankAccount> {

	private static final String[] FIRST_NAMES = { "Anna", "Ben", "Clara", "David", "Eva", "Finn", "Greta", "Jan",
			"Lena", "Max", "Noor", "Sanne" };

	private static final String[] LAST_NAMES = { "Mueller", "Schmidt", "Huber", "de Vries", "Jansen", "Wagner",
			"Bakker", "Gruber", "Becker", "Visser" };

	@Override
	protected PeerBankAccount create(final int n) {
		final String[] bank = bank();
		final PeerBankAccount account = new PeerBankAccount();
		account.setName(FIRST_NAMES[random.nextInt(FIRST_NAMES.length)] + " "
				+ LAST_NAMES[random.nextInt(LAST_NAMES.length)]);
		// The sequence number is zero-padded to five digits, e.g. n = 42 gives K00042; from 100000
		// on the id simply grows longer.
		account.setUniqueId(String.format("K%05d", n));
		account.setIban(iban(bank));
		account.setBic(bank[2]);
		account.setStreet(street());
		final String[] postalCodeAndCity = postalCodeAndCity(bank[0]);
		account.setPostalCode(postalCodeAndCity[0]);
		account.setCity(postalCodeAndCity[1]);
		account.setCountry(CountryCode.valueOf(bank[0]));
		return account;
	}
}
