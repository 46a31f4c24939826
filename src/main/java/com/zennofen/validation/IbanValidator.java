package com.zennofen.validation;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Checks an IBAN (spaces and case do not matter): a known country code, the length of that
 * country's IBANs, and the check digits (ISO 7064 MOD 97-10). A blank IBAN is an error.
 */
public class IbanValidator extends Validator<String> {

	private static final String LENGTHS = "AD24AE23AL28AT20AZ28BA20BE16BG22BH22BR29BY28CH21CR22CY28CZ24DE22DK18DO28"
			+ "EE20EG29ES24FI18FO18FR27GB22GE22GI23GL18GR27GT28HR21HU28IE22IL23IQ23IS26IT27JO30KW30KZ20LB28LC32LI21"
			+ "LT20LU20LV21MC27MD24ME22MK19MR27MT31MU30NL18NO15PK24PL28PS29PT25QA29RO24RS22SA24SC31SE24SI19SK24SM27"
			+ "ST25SV28TL23TN24TR26UA29VA22VG24XK20";
	private static final Map<String, Integer> LENGTH_BY_COUNTRY = new HashMap<>();
	static {
		for (int i = 0; i < LENGTHS.length(); i += 4) {
			LENGTH_BY_COUNTRY.put(LENGTHS.substring(i, i + 2), Integer.valueOf(LENGTHS.substring(i + 2, i + 4)));
		}
	}

	@Override
	public IStatus validate(final String value) {
		if (StringUtils.isBlank(value)) {
			return status("The IBAN is missing.");
		}
		final String iban = normalize(value);
		if (!iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]+")) {
			return status(String.format("%s is not a valid IBAN: it must be a country code, two check digits and letters or digits.", value));
		}
		final Integer length = LENGTH_BY_COUNTRY.get(iban.substring(0, 2));
		if (null == length) {
			return status(String.format("%s is not a valid IBAN: there are no IBANs of the country %s.", value, iban.substring(0, 2)));
		}
		if (iban.length() != length) {
			return status(String.format("%s is not a valid IBAN: an IBAN of %s has %d characters.", value, iban.substring(0, 2), length));
		}
		if (mod97(iban.substring(4) + iban.substring(0, 4)) != 1) {
			return status(String.format("%s is not a valid IBAN: the check digits are wrong.", value));
		}
		return status(null);
	}

	/** Whether the text is a valid IBAN */
	public static boolean isValid(final String iban) {
		return new IbanValidator().validate(iban).isOK();
	}

	/** The IBAN without spaces in upper case; null stays null */
	public static String normalize(final String iban) {
		return null == iban ? null : StringUtils.deleteWhitespace(iban).toUpperCase();
	}

	/** The remainder of dividing the number that the letters (A = 10 ... Z = 35) and digits make by 97 */
	public static int mod97(final String lettersAndDigits) {
		final StringBuilder digits = new StringBuilder();
		for (final char c : lettersAndDigits.toCharArray()) {
			digits.append(Character.digit(c, 36));
		}
		return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue();
	}
}
