/*
 * Imports a hand-made address book from the Dutch bank's business portal into peer bank accounts
 * and legacy mandates, with a Guice injector built only from the JPA module of a freshly migrated
 * Derby database in a temporary directory. The test reads the records from a CSV file, imports
 * them under a persisted contract while counting progress, checks what was stored and what was
 * rejected, and writes the rejected records to a new CSV file. A file without the expected columns
 * is refused.
 */
package com.zennofen.ing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.DirectDebitContractDao;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.DirectDebitMandate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An address book of Mijn ING Zakelijk, made by hand, imported into peer bank accounts with legacy mandates */
class IngImportServiceTest {

	@TempDir
	Path dir;

	private Injector injector;

	@BeforeEach
	void open() throws Exception {
		final DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		injector = Guice.createInjector(db.getJpaPersistModule());
		// The Initializer is requested before any service is used; close asks the injector for it
		// again to stop it.
		injector.getInstance(Initializer.class);
	}

	@AfterEach
	void close() {
		injector.getInstance(Initializer.class).stop();
	}

	@Test
	void importsIngAddressBook() throws Exception {
		final IngImportService service = injector.getInstance(IngImportService.class);
		// Five records are read, with the IBAN kept exactly as the file spells it, spaces
		// included.
		final List<AddressRecord> records = service.getAddressRecords(Path.of("src/test/resources/formats/ing-adresboek.csv").toUri().toURL());
		assertEquals(5, records.size());
		assertEquals("NL37 INGB 0004 7272 31", records.get(0).getIban());
		assertEquals("M-ING-1", records.get(0).getMandateReference());
		// The contract is persisted first so the imported mandates can point to it, as the
		// creditor id check further down confirms.
		final DirectDebitContract contract = new DirectDebitContract();
		contract.setCreditorId("NL00ZZZ123456780000");
		injector.getInstance(DirectDebitContractDao.class).persist(contract);
		final List<AddressRecord> notImported = new ArrayList<>();
		final AtomicInteger worked = new AtomicInteger();
		// Progress adds up to one unit per record, 5 in all; since the import is never cancelled,
		// every record is processed.
		service.importRecords(records, contract, notImported, new IngImportService.Monitor() {
			@Override
			public void worked(final int work) {
				worked.addAndGet(work);
			}

			@Override
			public boolean isCanceled() {
				return false;
			}
		});
		assertEquals(5, worked.get());
		assertEquals(1, notImported.size());
		assertEquals(4, notImported.get(0).getRow());
		assertNotNull(notImported.get(0).getError());

		final PeerBankAccountDao accounts = injector.getInstance(PeerBankAccountDao.class);
		// Five records give three accounts: one is rejected, at row 4, and one repeats an IBAN
		// that was already imported.
		assertEquals(3, accounts.countAll(), "a row with the IBAN of an imported account adds none");
		// The lookup uses the IBAN without spaces, yet it finds the account from a record whose
		// IBAN had spaces.
		assertEquals("INGBNL2A", accounts.getByIban("NL37INGB0004727231").getBic());
		final DirectDebitMandate mandate = injector.getInstance(DirectDebitMandateDao.class).getByMandateReference("M-ING-2");
		assertEquals("P. Bakker", mandate.getDebtor().getName());
		// Imported mandates get the legacy signature date.
		assertEquals(DirectDebitMandate.legacySignatureDate, mandate.getSignatureDate());
		assertEquals("NL00ZZZ123456780000", mandate.getDirectDebitContract().getCreditorId());
		assertEquals(2, injector.getInstance(DirectDebitMandateDao.class).countAll());
		assertNull(injector.getInstance(DirectDebitMandateDao.class).getByMandateReference("M-ING-3"));

		final Path errors = dir.resolve("Fouten.csv");
		// The output file has a heading line and then one line per rejected record: every field is
		// quoted and separated by semicolons, an empty field is left bare, and the error message
		// comes last.
		service.saveAddressRecords(errors, notImported);
		final List<String> lines = Files.readAllLines(errors);
		assertEquals(2, lines.size());
		assertEquals("\"4\";\"Fout Rekening\";\"NL00INGB0004727231\";;\"M-ING-3\";\"" + notImported.get(0).getError() + "\"", lines.get(1));
		// A file with only Naam and IBAN columns lacks the columns the reader needs, so it fails
		// with IOException.
		assertThrows(IOException.class, () -> service.getAddressRecords(Files.writeString(dir.resolve("x.csv"), "Naam;IBAN\nA;B\n").toUri().toURL()));
	}
}
