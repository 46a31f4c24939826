package com.zennofen.ing;

import static com.zennofen.importer.PeerBankAccountFileTypeDetector.ING_ADDRESS_BOOK_COLUMNS;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.inject.Inject;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.importer.CsvImporter;
import com.zennofen.service.IbanBicConverter;
import com.zennofen.validation.IbanValidator;

import jakarta.persistence.PersistenceException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Imports the address book exported from Mijn ING Zakelijk (a CSV file separated by semicolons, commas or
 * tabs, whose header names the columns Naam, IBAN and Machtigingskenmerk, and optionally BIC) into the
 * address book: each row becomes a peer bank account, or finds the one with its IBAN, and, for a direct
 * debit contract, its direct debit authorisation becomes a mandate of that contract. The authorisations
 * date from before SEPA, so their mandates get the legacy signature date and start with a first (FRST)
 * collection.
 */
public class IngImportService {

	private static final String BIC = "BIC";

	/** Follows the import and may cancel it */
	public interface Monitor {
		void worked(int work);

		boolean isCanceled();
	}

	@Inject
	private PeerBankAccountDao peerBankAccountDao;

	@Inject
	private DirectDebitMandateDao mandateDao;

	@Inject
	private IbanBicConverter ibanBicConverter;

	/**
	 * The rows of the address book
	 *
	 * @throws IOException where it cannot be read or lacks one of the columns of the ING address book
	 */
	public List<AddressRecord> getAddressRecords(final URL url) throws IOException {
		final String text = IOUtils.toString(CsvImporter.getReader(url, null));
		final String header = StringUtils.substringBefore(text, "\n");
		final char separator = header.contains(";") ? ';' : header.contains("\t") ? '\t' : ',';
		try (CSVReader reader = new CSVReader(new StringReader(text), separator)) {
			final List<String[]> rows = reader.readAll();
			final List<String> columns = Arrays.stream(rows.isEmpty() ? new String[0] : rows.get(0)).map(IngImportService::key).toList();
			for (final String column : ING_ADDRESS_BOOK_COLUMNS) {
				if (!columns.contains(key(column))) {
					throw new IOException("The ING address book has no column " + column);
				}
			}
			final List<AddressRecord> records = new ArrayList<>();
			for (int i = 1; i < rows.size(); i++) {
				final String[] row = rows.get(i);
				if (!StringUtils.isAllBlank(row)) {
					records.add(new AddressRecord(i + 1, cell(row, columns, "Naam"), cell(row, columns, "IBAN"), cell(row, columns, BIC),
							cell(row, columns, "Machtigingskenmerk")));
				}
			}
			return records;
		}
	}

	private static String key(final String column) {
		return StringUtils.deleteWhitespace(StringUtils.removeStart(column, "\uFEFF")).toLowerCase();
	}

	private static String cell(final String[] row, final List<String> columns, final String column) {
		final int index = columns.indexOf(key(column));
		return index < 0 || index >= row.length ? null : StringUtils.trimToNull(row[index]);
	}

	/**
	 * Imports the records; those that cannot be imported get their reason and go into notImported
	 *
	 * @param contract the contract that the authorisations become mandates of; null: no mandates
	 */
	public void importRecords(final List<AddressRecord> records, final DirectDebitContract contract,
			final List<AddressRecord> notImported, final Monitor monitor) {
		for (final AddressRecord record : records) {
			record.setError(monitor.isCanceled() ? "Import afgebroken" : importRecord(record, contract));
			if (null != record.getError()) {
				notImported.add(record);
			}
			monitor.worked(1);
		}
	}

	/** Imports the record; null, or why it was not imported */
	private String importRecord(final AddressRecord record, final DirectDebitContract contract) {
		final String iban = IbanValidator.normalize(record.getIban());
		if (StringUtils.isBlank(record.getName()) || !IbanValidator.isValid(iban)) {
			return "Naam ontbreekt of IBAN ongeldig";
		}
		try {
			PeerBankAccount account = peerBankAccountDao.getByIban(iban);
			if (null == account) {
				account = new PeerBankAccount();
				account.setName(record.getName());
				account.setIban(iban);
				account.setBic(null != record.getBic() ? record.getBic() : ibanBicConverter.getBic(iban));
				peerBankAccountDao.persist(account);
			}
			if (null == contract || null == record.getMandateReference()) {
				return null;
			}
			final DirectDebitMandate stored = mandateDao.getByMandateReference(record.getMandateReference());
			if (null != stored) {
				return null != stored.getDebtor() && stored.getDebtor().getId() == account.getId() ? null
						: "Machtigingskenmerk hoort bij een andere rekening";
			}
			final DirectDebitMandate mandate = new DirectDebitMandate();
			mandate.setMandateReference(record.getMandateReference());
			mandate.setSignatureDate(DirectDebitMandate.legacySignatureDate);
			mandate.setDirectDebitContract(contract);
			mandate.setDebtor(account);
			mandateDao.persist(mandate);
			return null;
		} catch (final PersistenceException e) {
			return e.getMessage();
		}
	}

	/** Writes the records with the reasons why they were not imported (a Fout column) as CSV separated by semicolons */
	public void saveAddressRecords(final Path path, final List<AddressRecord> records) throws IOException {
		try (CSVWriter writer = new CSVWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8), ';')) {
			writer.writeNext(new String[] { "Regel", "Naam", "IBAN", BIC, "Machtigingskenmerk", "Fout" });
			for (final AddressRecord r : records) {
				writer.writeNext(new String[] { String.valueOf(r.getRow()), r.getName(), r.getIban(), r.getBic(),
						r.getMandateReference(), r.getError() });
			}
		}
	}
}
