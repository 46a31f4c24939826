package com.zennofen.testdata;

import com.zennofen.domain.CountryCode;
import com.zennofen.domain.DirectDebitContract;

/**
 * Test direct debit contracts with German creditor identifiers (DEkkZZZ and an 11 digit national
 * identifier) whose check digits are right.
 */
public class DirectDebitContractData extends TestData<DirectDebitContract> {

	@Override
	protected DirectDebitContract create(final int n) {
		final String nationalId = digits(11);
		final DirectDebitContract contract = new DirectDebitContract();
		contract.setCreditorId("DE" + checkDigits("DE", nationalId) + "ZZZ" + nationalId);
		contract.setName("Testgläubiger " + n + " e.V.");
		contract.setStreet(street());
		final String[] postalCodeAndCity = postalCodeAndCity("DE");
		contract.setPostalCode(postalCodeAndCity[0]);
		contract.setCity(postalCodeAndCity[1]);
		contract.setCountry(CountryCode.DE);
		return contract;
	}
}
