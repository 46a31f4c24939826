package com.zennofen.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitInitiationImportProfile;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.DirectDebitMandateImportProfile;
import com.zennofen.domain.DirectDebitPdfComparator;
import com.zennofen.domain.ImportProfile;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.exporter.fop.FopExporterSdd;
import com.zennofen.importer.CsvImporter;
import com.zennofen.importer.ExcelImporter;
import com.zennofen.importer.TableImporter;
import com.zennofen.sepa.SepaExportTest;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.fop.apps.MimeConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A batch's transactions as CSV, Excel and PDF files: every transaction is in them */
class BatchFileExportTest {

	@TempDir
	Path dir;

	/**
	 * Amounts of three scales, a null BIC, a non-ASCII name and three sequence types, all of which
	 * must survive export and import.
	 */
	private final List<DirectDebitInitiation> entries = List.of(
			SepaExportTest.debit("Smit", "NL91ABNA0417164300", "ABNANL2A", "12.345", SequenceType1Code.FRST),
			SepaExportTest.debit("Jansen", "DE89370400440532013000", null, "1234.5", SequenceType1Code.RCUR),
			SepaExportTest.debit("Müller", "DE89370400440532013000", null, "7", SequenceType1Code.OOFF));

	/**
	 * Amounts are compared without trailing zeros, e.g. 1234.5 and 1234.50 match, as a file may
	 * change the scale.
	 */
	private static List<Object> key(final DirectDebitInitiation e) {
		return List.of(e.getDbtr_Nm(), e.getDbtrAcct_Id_IBAN(), e.getInstdAmt().stripTrailingZeros().toPlainString(),
				e.getReqdColltnDt(), e.getSeqTp(), e.getEndToEndId(), e.getDbtr_PstlAdr_Ctry());
	}

	@Test
	void csvAndExcelHoldEveryTransaction() throws Exception {
		final DirectDebitInitiationImportProfile profile = new DirectDebitInitiationImportProfile();
		ImportProfile.setIdentityMapping(profile, null);
		// The same profile writes and reads each file, so separators and date format agree.
		profile.setSeparator(";");
		profile.setDecimalSeparator(",");
		profile.setDateFormat(ImportProfile.defaultDateFormat);
		for (final String name : List.of("batch.csv", "batch.xls", "batch.xlsx")) {
			final File file = dir.resolve(name).toFile();
			// ".xls" matches both batch.xls and batch.xlsx.
			final boolean excel = name.contains(".xls");
			(excel ? ExcelExporter.getInstance(file, profile, DirectDebitInitiation.class)
					: CsvExporter.getInstance(file, profile, DirectDebitInitiation.class)).exportBatch(entries);
			final TableImporter<DirectDebitInitiation> importer = excel
					? new ExcelImporter<>(file, profile, null, DirectDebitInitiation.class)
					: new CsvImporter<>(file, profile, DirectDebitInitiation.class);
			importer.parse();
			// Lists are compared in order, so the import must keep the export's row order.
			assertEquals(entries.stream().map(BatchFileExportTest::key).toList(),
					importer.getBeans().stream().map(BatchFileExportTest::key).toList(), name);
		}

		// a mandate's debtor IBAN is read from its debtor
		final DirectDebitMandateImportProfile mandates = new DirectDebitMandateImportProfile();
		// Only the two mapped columns are written.
		mandates.setMandateReference("Reference");
		mandates.setDebtorIban("IBAN");
		final DirectDebitMandate mandate = new DirectDebitMandate();
		mandate.setMandateReference("M-1");
		mandate.setDebtor(new PeerBankAccount());
		mandate.getDebtor().setIban("NL91ABNA0417164300");
		final File file = dir.resolve("mandates.csv").toFile();
		CsvExporter.getInstance(file, mandates, DirectDebitMandate.class).exportBatch(List.of(mandate));
		// Header then row, every value quoted, lines ended by \n; the IBAN comes from the
		// mandate's debtor.
		assertEquals("\"Reference\",\"IBAN\"\n\"M-1\",\"NL91ABNA0417164300\"\n", Files.readString(file.toPath()));
	}

	@Test
	void pdfListsTheTransactionsInTheChosenOrder() throws Exception {
		final DirectDebitBatch batch = SepaExportTest.own(new DirectDebitBatch());
		batch.setDescription("Contributions");
		entries.forEach(batch::addDirectDebitInitiation);
		final FopExporterSdd exporter = new FopExporterSdd();
		exporter.setBatch(batch);
		// The entries were added as Smit, Jansen, Müller; the comparator orders the page by debtor
		// name.
		exporter.setComparator(DirectDebitPdfComparator.DEBTOR_NAME);
		exporter.setShowAdvancedFields(true);
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		exporter.export(text, MimeConstants.MIME_PLAIN_TEXT);
		final String page = text.toString(StandardCharsets.UTF_8);
		assertTrue(page.matches("(?s).*Contributions.*Jansen.*Müller.*Smit.*"), page);
		// 1234.5 is shown with two decimals and grouping, as 1,234.50 or 1.234,50 by locale.
		assertTrue(page.contains("1,234.50") || page.contains("1.234,50"), page);

		final Path pdf = dir.resolve("batch.pdf");
		exporter.export(Files.newOutputStream(pdf), MimeConstants.MIME_PDF);
		// A PDF file begins with %PDF-; ISO-8859-1 keeps each byte as one char.
		assertTrue(new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
	}
}
