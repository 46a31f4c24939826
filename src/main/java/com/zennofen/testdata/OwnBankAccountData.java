package com.zennofen.testdata;

import com.zennofen.domain.CountryCode;
import com.zennofen.domain.OwnBankAccount;

/**
 * Test own bank accounts of companies, with valid IBANs and the BICs of their banks.
 */
public class OwnBankAccountData extends TestData<OwnBankAccount> {

	@Override
	protected OwnBankAccount create(final int n) {
		final String[] bank = bank();
		final OwnBankAccount account = new OwnBankAccount();
		account.setName("Testfirma " + n + " GmbH");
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
