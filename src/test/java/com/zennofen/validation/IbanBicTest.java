/*
 * Unit tests fix how IBAN, BIC and creditor identifiers are judged, how Dutch account numbers
 * become IBANs and BICs, and how TARGET2 business days are counted.
 */
package com.zennofen.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.service.IbanBicConverter;
import com.zennofen.service.IbanBicConverterImpl;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** IBAN, BIC and creditor identifier checks, Dutch account number conversion and the TARGET2 calendar */
class IbanBicTest {

	private final IbanBicConverter converter = new IbanBicConverterImpl();

	@Test
	void validatesIbans() {
		final IbanValidator validator = new IbanValidator();
		assertTrue(validator.validate("NL91ABNA0417164300").isOK());
		assertTrue(validator.validate("de89 3704 0044 0532 0130 00").isOK());
		assertTrue(validator.validate("GB82WEST12345698765432").isOK());
		// Changing one digit moves the mod-97 remainder away from 1, so only the check digits
		// fail.
		assertFalse(validator.validate("NL91ABNA0417164301").isOK(), "check digits");
		assertFalse(validator.validate("NL91ABNA041716430").isOK(), "length");
		assertFalse(validator.validate("XX91ABNA0417164300").isOK(), "country");
		assertFalse(validator.validate("NL91-ABNA-0417164300").isOK(), "characters");
		assertFalse(validator.validate(" ").isOK());
		assertTrue(new OwnBankAccountIbanValidatorEmptyOk().validate(null).isOK());
		// Check digits 00 can never pass mod 97, because valid ones lie from 02 to 98, so the
		// EmptyOk variant still checks a given IBAN.
		assertFalse(new OwnBankAccountIbanValidatorEmptyOk().validate("NL00ABNA0417164300").isOK());
	}

	@Test
	void validatesBics() {
		final BicValidator validator = new BicValidator();
		assertTrue(validator.validate("RABONL2U").isOK());
		assertTrue(validator.validate("DEUTDEFF500").isOK());
		assertFalse(validator.validate("RABONL2").isOK());
		// The four-character bank code must be letters, and here it holds a digit zero.
		assertFalse(validator.validate("RAB0NL2U").isOK());
		assertFalse(validator.validate("DEUTDEFF50").isOK());
		assertFalse(validator.validate(null).isOK());
		assertTrue(new OwnBankAccountBicValidator().validate("").isOK());
		assertFalse(new OwnBankAccountBicValidator().validate("ABNA").isOK());
	}

	@Test
	void convertsDutchAccountNumbers() {
		// Eleven test: the digits of 123456789 weighted 9 down to 1 give 9+16+21+24+25+24+21+16+9
		// = 165 = 15 × 11, and the number is padded to ten digits.
		assertEquals("NL44RABO0123456789", converter.getIban("123456789", "RABO"));
		assertEquals("NL91ABNA0417164300", converter.getIban("41.71.64.300", "abna"));
		assertEquals("NL37INGB0004727231", converter.getIban("4727231", null), "giro numbers are ING's");
		// With the last digit one lower, the sum is 164, which is not a multiple of 11, so no IBAN
		// is given.
		assertNull(converter.getIban("123456788", "RABO"), "eleven test");
		assertNull(converter.getIban("123456789", null), "bank unknown");
		assertNull(converter.getIban("12a4", "INGB"));
		assertEquals("ABNANL2A", converter.getBic("NL91 ABNA 0417 1643 00"));
		assertEquals("RABONL2U", converter.getBic("NL44RABO0123456789"));
		assertNull(converter.getBic("NL91XXXX0417164300"));
		assertNull(converter.getBic("DE89370400440532013000"));
		// These are the check digits of the German IBAN accepted above.
		assertEquals("89", converter.getCheckDigits("DE", "370400440532013000"));
	}

	@Test
	void validatesCreditorIdsAndCountsTargetDays() {
		// Creditor identifier check digits cover the national part and the country code but skip
		// the business code ZZZ.
		assertTrue(DirectDebitInitiationValidator.isValidCreditorId("NL79ZZZ999999990000"));
		assertTrue(DirectDebitInitiationValidator.isValidCreditorId("DE98ZZZ09999999999"));
		assertFalse(DirectDebitInitiationValidator.isValidCreditorId("NL98ZZZ999999990000"));
		// Thursday 28 March 2024 is followed by Good Friday, the weekend and Easter Monday, so one
		// target day lands on Tuesday 2 April.
		assertEquals(LocalDate.of(2024, 4, 2), Validator.addTargetDays(LocalDate.of(2024, 3, 28), 1), "Easter");
		assertEquals(LocalDate.of(2024, 12, 27), Validator.addTargetDays(LocalDate.of(2024, 12, 24), 1), "Christmas");
		// Saturday rolls forward to Monday even when zero days are added.
		assertEquals(LocalDate.of(2024, 6, 3), Validator.addTargetDays(LocalDate.of(2024, 6, 1), 0), "weekend");
		assertFalse(Validator.isSepaText("Müller & Co"));
	}
}
