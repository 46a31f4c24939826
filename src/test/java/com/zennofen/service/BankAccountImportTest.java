/*
 * Imports peer bank accounts from semicolon-separated CSV into a migrated Derby database, using a
 * profile that maps column headers to fields. The accounts also make a round trip through the
 * IBAN-BIC service's export and result files. The CSV test checks that IBANs are built from bare
 * account numbers and that BICs are filled in. It also checks that a row with a bad IBAN is not
 * counted, and that a stored account changes only when update is set. The service test exports an
 * account lacking an IBAN, then reads the service's result file back.
 */
package com.zennofen.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountImportProfile;
import com.zennofen.importer.CsvImporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The address book imported from CSV (added, then updated), and IBANs taken from the IBAN-BIC service's file */
class BankAccountImportTest {

	@TempDir
	Path dir;

	private Injector injector;
	private PeerBankAccountDao dao;

	@BeforeEach
	void open() throws Exception {
		final DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		// Only the persistence module is installed; no license or backup bindings are needed here.
		injector = Guice.createInjector(db.getJpaPersistModule());
		injector.getInstance(Initializer.class);
		dao = injector.getInstance(PeerBankAccountDao.class);
	}

	@AfterEach
	void close() {
		injector.getInstance(Initializer.class).stop();
	}

	/**
	 * Writes the CSV to a.csv, replacing the previous call's file. It parses the file with the
	 * profile and returns how many accounts importBankAccounts added or updated.
	 */
	private int importCsv(final String csv, final boolean update) throws Exception {
		final PeerBankAccountImportProfile profile = new PeerBankAccountImportProfile();
		profile.setSeparator(";");
		profile.setName("Naam");
		profile.setIban("IBAN");
		profile.setAccountNumber("Rekening");
		profile.setCity("Plaats");
		final CsvImporter<PeerBankAccount> importer = new CsvImporter<>(Files.writeString(dir.resolve("a.csv"), csv).toFile(),
				profile, PeerBankAccount.class);
		// parse must run before the importer's rows are handed to importBankAccounts.
		importer.parse();
		return injector.getInstance(PeerBankAccountImporter.class).importBankAccounts(importer, profile.properties(), update,
				true, false, new NullProgressMonitor(), profile);
	}

	@Test
	void importsAndUpdatesPeerBankAccounts() throws Exception {
		// Three rows: one with only an account number, one with a lowercase spaced IBAN, and one
		// with an NL00 IBAN. Only the first two are counted.
		assertEquals(2, importCsv("Naam;IBAN;Rekening;Plaats\nJansen;;4727231;Delft\nBakker;nl91 abna 0417 1643 00;;Ede\n"
				+ "Fout;NL00ABNA0417164300;;Ede\n", false));
		// The account number alone yields this IBAN, and the BIC is derived for it.
		final PeerBankAccount jansen = dao.getByIban("NL37INGB0004727231");
		assertEquals("INGBNL2A", jansen.getBic());
		// The lowercase IBAN with spaces is stored upper case without spaces, so this lookup finds
		// it.
		assertEquals("ABNANL2A", dao.getByIban("NL91ABNA0417164300").getBic());
		// An existing IBAN with update off leaves the stored row alone and counts 0.
		assertEquals(0, importCsv("Naam;IBAN;Rekening;Plaats\nJansen-de Vries;NL37INGB0004727231;;\n", false));
		// With update on, the same row counts 1 and changes the name.
		assertEquals(1, importCsv("Naam;IBAN;Rekening;Plaats\nJansen-de Vries;NL37INGB0004727231;;\n", true));
		final PeerBankAccount updated = dao.getByIban("NL37INGB0004727231");
		assertEquals("Jansen-de Vries", updated.getName());
		assertEquals("Delft", updated.getCity(), "empty cells keep the stored value");
		// Updating replaces fields in place, so there are still two accounts.
		assertEquals(2, dao.countAll());
	}

	@Test
	void takesIbansFromTheIbanBicService() throws Exception {
		final PeerBankAccount account = new PeerBankAccount();
		account.setName("Pietersen");
		// The account number has dots and there is no IBAN, which makes it a candidate for the
		// export.
		account.setAccountNumber("12.34.56.789");
		dao.persist(account);
		final IbanBicService service = injector.getInstance(IbanBicService.class);
		final Path export = dir.resolve("ibanbicservice.csv");
		service.exportBankAccounts(export, true, dao.findAll());
		// The export writes a header and the account number with its dots removed.
		assertEquals(List.of("Rekeningnummer", "123456789"), Files.readAllLines(export));

		// The result file has one row matching the stored account with an IBAN and an empty BIC,
		// and one unknown account, 555, with no IBAN.
		final Path result = Files.writeString(dir.resolve("result.csv"), "Rekeningnummer;IBAN;BIC\n123456789;NL44RABO0123456789;\n555;;\n");
		// importBankAccounts fills these holders as counters.
		final AtomicReference<Long> total = new AtomicReference<>(), notFound = new AtomicReference<>(), updated = new AtomicReference<>();
		service.importBankAccounts(result, false, total, notFound, updated, dao.findAll());
		// Two rows were read, one account number (555) was not found, and one account was updated.
		assertEquals(List.of(2L, 1L, 1L), List.of(total.get(), notFound.get(), updated.get()));
		// The BIC cell was empty, so the BIC is derived from the new IBAN.
		assertEquals("RABONL2U", dao.getByIban("NL44RABO0123456789").getBic());
		// The database is fresh for each test, so nothing from the CSV test remains.
		assertNull(dao.getByIban("NL91ABNA0417164300"));
	}
}
