/*
 * Exports stored direct debit and credit transfer batches through the batch services, backed by a
 * fresh Derby database and a demo licence. Before each test, the database is created and migrated
 * and the injector is built with a FeatureManager for that licence. A unit of work is begun and
 * one own bank account is created. Each test saves its batch with store() and exports it. It then
 * clears the entity manager so that the status, the stored files, the mandate states and the BTL91
 * sequence number are read back from the database. The first test also saves a file to disk and
 * checks the hash trailer and the stored path.
 */
package com.zennofen.sepa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.persist.UnitOfWork;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.domain.BatchStatus;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.DirectDebitMandateStatus;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.HashType;
import com.zennofen.domain.License;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.license.FeatureManager;
import com.zennofen.license.Product;
import com.zennofen.service.CreditTransferBatchService;
import com.zennofen.service.DirectDebitBatchService;
import com.zennofen.testdata.OwnBankAccountData;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.persistence.EntityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Exports of stored batches through the batch services (demo licence: five transactions an export) and saving */
class SepaExportServiceTest {

	@TempDir
	Path dataDir;

	/**
	 * Built anew before each test, together with the database it points to.
	 */
	private Injector injector;
	/**
	 * Kept so that close() can stop it after each test.
	 */
	private Initializer initializer;
	/**
	 * The own bank account from the test data. It is replaced by the merged copy after store(), so
	 * later changes go to the managed instance.
	 */
	private OwnBankAccount account;

	@BeforeEach
	void open() throws Exception {
		final DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dataDir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		final License license = new License();
		license.setProduct(Product.DEMO);
		injector = Guice.createInjector(db.getJpaPersistModule(),
				binder -> binder.bind(FeatureManager.class).toInstance(new FeatureManager(license)));
		initializer = injector.getInstance(Initializer.class);
		// The unit of work is begun once and not ended here; the injected EntityManager used by
		// em() depends on it.
		injector.getInstance(UnitOfWork.class).begin();
		// One test own bank account, created and returned by OwnBankAccountData.
		account = injector.getInstance(OwnBankAccountData.class).createTestObjects(1).get(0);
	}

	@AfterEach
	void close() {
		initializer.stop();
	}

	private EntityManager em() {
		return injector.getInstance(EntityManager.class);
	}

	/**
	 * Merges inside its own transaction and returns the merged instance. Callers must go on with
	 * that instance, because merge does not attach the object passed in.
	 */
	private <T> T store(final T object) {
		em().getTransaction().begin();
		final T merged = em().merge(object);
		em().getTransaction().commit();
		return merged;
	}

	@Test
	void directDebitExportRecordsTheFileMovesMandatesAndKeepsLimits() throws Exception {
		DirectDebitBatch batch = new DirectDebitBatch();
		batch.copyOwnBankAccount(account);
		batch.setCdtrSchmeId_Id("NL98ZZZ999999990000");
		// Six debits, one more than the five transactions a demo licence allows in an export.
		for (int i = 1; i <= 6; i++) {
			final DirectDebitMandate mandate = new DirectDebitMandate();
			mandate.setMandateReference("M-" + i);
			// The signature date lies a month back, so each mandate is already signed on the day
			// of the test.
			mandate.setSignatureDate(LocalDate.now().minusMonths(1));
			injector.getInstance(DirectDebitMandateDao.class).persist(mandate);
			// Amounts are 1.25 up to 6.25, one for each value of i.
			final DirectDebitInitiation e = SepaExportTest.debit("D" + i, "DE89370400440532013000", null, i + ".25",
					SequenceType1Code.FRST);
			e.copyMandateInformation(mandate, false, false);
			batch.addDirectDebitInitiation(e);
		}
		batch = store(batch);
		final DirectDebitBatchService service = injector.getInstance(DirectDebitBatchService.class);
		// With the limits checked, the demo licence cuts the export to the first five debits.
		final ExportedSepaXmlFile file = service.exportDirectDebitBatch(batch, true);

		// Five transactions summing 1.25 + 2.25 + 3.25 + 4.25 + 5.25 = 16.25; the sixth debit is
		// not in the file.
		assertEquals("5 16.25", SepaExportTest.check(file.getContent(), "pain.008.001.02.xsd",
				"concat(//GrpHdr/NbOfTxs, ' ', //GrpHdr/CtrlSum)"));
		// Clearing the persistence context forces find() to read from the database instead of
		// returning cached objects.
		em().clear();
		final DirectDebitBatch stored = em().find(DirectDebitBatch.class, batch.getId());
		assertEquals(BatchStatus.EXPORTED, stored.getStatus());
		assertArrayEquals(file.getContent(), stored.getExportedFiles().get(0).getContent());
		// The file name is the message id with dashes replaced by underscores, plus .xml.
		assertEquals(stored.getMsgId().replace('-', '_') + ".xml", stored.getExportedFiles().get(0).getName());
		final DirectDebitMandateDao mandates = injector.getInstance(DirectDebitMandateDao.class);
		// M-5 was in the exported file and moves to EXPORTED_FRST; M-6 was cut off and stays NEW.
		assertEquals(List.of(DirectDebitMandateStatus.EXPORTED_FRST, DirectDebitMandateStatus.NEW),
				List.of(mandates.getByMandateReference("M-5").getStatus(), mandates.getByMandateReference("M-6").getStatus()));

		// past the own bank account's limit nothing is stored; without the limits it exports
		account.getTransactionLimits().setSddMaxNumberPerBatch(4);
		account = store(account);
		assertThrows(TransactionLimitExceededException.class, () -> service.exportDirectDebitBatch(stored, true));
		em().clear();
		// The failed export added no file; only the first one is stored.
		assertEquals(1, em().find(DirectDebitBatch.class, batch.getId()).getExportedFiles().size());
		// The second argument false skips the limit check, so this export succeeds and a second
		// file is stored.
		service.exportDirectDebitBatch(em().find(DirectDebitBatch.class, batch.getId()), false);
		em().clear();
		assertEquals(2, em().find(DirectDebitBatch.class, batch.getId()).getExportedFiles().size());

		// saving writes the content with its hash appended and records where
		final ExportedSepaXmlFile saved = em().find(DirectDebitBatch.class, batch.getId()).getExportedFiles().get(0);
		final File target = dataDir.resolve("out.xml").toFile();
		injector.getInstance(SepaFileSaver.class).saveFile(target, saved, HashType.SHA256);
		final String text = Files.readString(target.toPath());
		assertTrue(text.startsWith(new String(saved.getContent(), StandardCharsets.UTF_8)));
		// The hash is of the file content alone, written as an XML comment on its own line at the
		// end.
		assertTrue(text.endsWith("<!-- SHA-256: " + DigestUtils.sha256Hex(saved.getContent()) + " -->\n"), text);
		em().clear();
		// Saving records the absolute path of the target in the stored file entity.
		assertEquals(target.getAbsolutePath(), em().find(ExportedSepaXmlFile.class, saved.getId()).getPath());
	}

	@Test
	void creditTransfersOutsideSepaGoToBtl91BesideTheXml() throws Exception {
		// One EUR transfer and one GBP transfer; only the EUR one goes into the SEPA XML.
		CreditTransferBatch batch = new CreditTransferBatch();
		batch.copyOwnBankAccount(account);
		batch.addCreditTransferInitiation(SepaExportTest.transfer("Bakker", "NL91ABNA0417164300", "10", Currency.EUR));
		batch.addCreditTransferInitiation(SepaExportTest.transfer("Jones", "GB29NWBK60161331926819", "20", Currency.GBP));
		batch = store(batch);
		final ApplicationSettings settings = injector.getInstance(ApplicationSettingsDao.class).getApplicationSettings();
		// Returns the SEPA XML first and the BTL91 text second; the BTL91 sequence state is taken
		// from the application settings.
		final List<ExportedSepaXmlFile> files = injector.getInstance(CreditTransferBatchService.class)
				.exportCreditTransferBatchToSepaAndBtl91(batch, settings.getBtl91SeqState(), false);

		// The XML holds only the single EUR transfer.
		assertEquals("1", SepaExportTest.check(files.get(0).getContent(), "pain.001.001.03.xsd", "//GrpHdr/NbOfTxs"));
		assertTrue(files.get(1).getName().endsWith(".txt"));
		// The BTL91 text is ASCII with CRLF line ends and contains a record for the GBP currency.
		assertTrue(new String(files.get(1).getContent(), StandardCharsets.US_ASCII).contains("\r\n31GBP000000000020000"));
		em().clear();
		assertEquals(2, em().find(CreditTransferBatch.class, batch.getId()).getExportedFiles().size());
		// Writing one BTL91 file brings the stored sequence number to 1.
		assertEquals(1, em().find(ApplicationSettings.class, ApplicationSettings.SINGLE_ID).getBtl91SeqState().getSeqNr());
	}
}
