package com.zennofen.testdata;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;

import jakarta.persistence.EntityManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stores generated test objects (asked for with -Dcom.zennofen.gentestdata=true): names, addresses,
 * IBANs of real banks with correct check digits, and creditor identifiers.
 *
 * @param <T> the kind of object
 */
public abstract class TestData<T> {

	protected static final Random random = new Random();

	/** Country, bank code and BIC of the banks the accounts are at */
	private static final String[][] BANKS = { { "DE", "10070000", "DEUTDEBBXXX" }, { "DE", "37040044", "COBADEFFXXX" },
			{ "DE", "50010517", "INGDDEFFXXX" }, { "AT", "20111", "GIBAATWWXXX" }, { "NL", "ABNA", "ABNANL2AXXX" },
			{ "NL", "INGB", "INGBNL2AXXX" } };

	private static final Map<String, Integer> BBAN_LENGTHS = Map.of("DE", 18, "AT", 16, "NL", 14);

	/** Postal code and city per country */
	private static final Map<String, String[]> CITIES = Map.of("DE",
			new String[] { "10115 Berlin", "50667 Köln", "80331 München", "20095 Hamburg" }, "AT",
			new String[] { "1010 Wien", "8010 Graz" }, "NL", new String[] { "1012 AB Amsterdam", "3011 AA Rotterdam" });

	private static final String[] STREETS = { "Hauptstraße", "Bahnhofstraße", "Kerkstraat", "Lindenweg", "Marktplatz" };

	@Inject
	private Provider<EntityManager> em;

	/** Makes and stores the given number of objects */
	@Transactional
	public List<T> createTestObjects(final int number) {
		final List<T> objects = new ArrayList<>();
		for (int i = 0; i < number; i++) {
			final T object = create(i + 1);
			em.get().persist(object);
			objects.add(object);
		}
		return objects;
	}

	/** The n-th object, not yet stored */
	protected abstract T create(int n);

	/** A random bank: country, bank code, BIC */
	protected static String[] bank() {
		return BANKS[random.nextInt(BANKS.length)];
	}

	/** A random IBAN at the bank */
	protected static String iban(final String[] bank) {
		final String bban = bank[1] + digits(BBAN_LENGTHS.get(bank[0]) - bank[1].length());
		return bank[0] + checkDigits(bank[0], bban) + bban;
	}

	/** The ISO 7064 MOD 97-10 check digits of IBANs and creditor identifiers */
	protected static String checkDigits(final String country, final String code) {
		final StringBuilder number = new StringBuilder();
		for (final char c : (code + country + "00").toCharArray()) {
			number.append(Character.getNumericValue(c));
		}
		return String.format("%02d", 98 - new BigInteger(number.toString()).mod(BigInteger.valueOf(97)).intValue());
	}

	protected static String digits(final int length) {
		final StringBuilder digits = new StringBuilder();
		for (int i = 0; i < length; i++) {
			digits.append(random.nextInt(10));
		}
		return digits.toString();
	}

	protected static String street() {
		return STREETS[random.nextInt(STREETS.length)] + " " + (1 + random.nextInt(120));
	}

	/** A random postal code and city of the country */
	protected static String[] postalCodeAndCity(final String country) {
		final String[] cities = CITIES.get(country);
		final String line = cities[random.nextInt(cities.length)];
		final int space = line.lastIndexOf(' ');
		return new String[] { line.substring(0, space), line.substring(space + 1) };
	}
}
