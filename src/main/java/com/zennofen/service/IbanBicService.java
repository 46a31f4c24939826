package com.zennofen.service;

import au.com.bytecode.opencsv.CSVParser;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.BankAccount;
import com.zennofen.domain.CountryCode;
import com.zennofen.validation.IbanValidator;

import jakarta.persistence.EntityManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Exchanges Dutch account numbers with the IBAN-BIC service of the Dutch banks: writes the account
 * numbers of bank accounts to a CSV file to hand in there, and takes the IBANs and BICs from the CSV file
 * that the service returns (a line per account number: the number first, its IBAN and BIC in later columns).
 */
public class IbanBicService {

	private static final String HEADER = "Rekeningnummer";
	private static final Pattern BIC = Pattern.compile("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?");

	private final Provider<EntityManager> entityManager;
	private final IbanBicConverter ibanBicConverter;

	@Inject
	public IbanBicService(final Provider<EntityManager> entityManager, final IbanBicConverter ibanBicConverter) {
		this.entityManager = entityManager;
		this.ibanBicConverter = ibanBicConverter;
	}

	/**
	 * Writes the account numbers of the Dutch accounts (country NL or none), each once, under a header.
	 *
	 * @param onlyWithoutIban whether only accounts without IBAN are written
	 */
	public <T extends BankAccount> void exportBankAccounts(final Path file, final boolean onlyWithoutIban,
			final Collection<T> accounts) throws IOException {
		final Set<String> lines = new LinkedHashSet<>(List.of(HEADER));
		for (final T account : accounts) {
			final String number = accountNumber(account.getAccountNumber());
			if (!number.isEmpty() && (null == account.getCountry() || CountryCode.NL == account.getCountry())
					&& (!onlyWithoutIban || StringUtils.isBlank(account.getIban()))) {
				lines.add(number);
			}
		}
		Files.write(file, lines, StandardCharsets.UTF_8);
	}

	/**
	 * Sets the IBAN and BIC (the BIC of the IBAN's bank where the file has none) that the service found for
	 * an account number on the accounts with that number.
	 *
	 * @param overwrite   whether accounts that have an IBAN get the new one too
	 * @param nrAccounts  receives the number of account numbers in the file
	 * @param nrNotFound  receives how many of them have no valid IBAN in the file or no account
	 * @param nrUpdated   receives how many of them changed accounts
	 */
	@Transactional
	public <T extends BankAccount> void importBankAccounts(final Path file, final boolean overwrite,
			final AtomicReference<Long> nrAccounts, final AtomicReference<Long> nrNotFound,
			final AtomicReference<Long> nrUpdated, final Collection<T> accounts) throws IOException {
		final Map<String, List<T>> byNumber = new HashMap<>();
		for (final T account : accounts) {
			byNumber.computeIfAbsent(accountNumber(account.getAccountNumber()), n -> new ArrayList<>()).add(account);
		}
		long total = 0, notFound = 0, updated = 0;
		for (final String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
			final String[] fields = new CSVParser(line.indexOf(';') >= 0 ? ';' : ',').parseLine(line);
			final String number = accountNumber(fields[0]);
			if (number.isEmpty()) {
				continue;
			}
			total++;
			String iban = null, bic = null;
			for (int i = 1; i < fields.length; i++) {
				final String field = IbanValidator.normalize(fields[i]);
				if (IbanValidator.isValid(field)) {
					iban = field;
				} else if (BIC.matcher(field).matches()) {
					bic = field;
				}
			}
			final List<T> found = byNumber.get(number);
			if (null == iban || null == found) {
				notFound++;
				continue;
			}
			bic = null == bic ? ibanBicConverter.getBic(iban) : bic;
			boolean changed = false;
			for (final T account : found) {
				if (overwrite || StringUtils.isBlank(account.getIban())) {
					account.setIban(iban);
					account.setBic(null == bic ? account.getBic() : bic);
					entityManager.get().merge(account);
					changed = true;
				}
			}
			updated += changed ? 1 : 0;
		}
		nrAccounts.set(total);
		nrNotFound.set(notFound);
		nrUpdated.set(updated);
	}

	/** The digits of an account number without leading zeros */
	private static String accountNumber(final String text) {
		return StringUtils.stripStart(StringUtils.getDigits(text), "0");
	}
}
