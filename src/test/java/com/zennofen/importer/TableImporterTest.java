/*
 * Reads direct debit mandates from a CSV file and from an Excel sheet through a single import
 * profile, and checks both importers with the same expectations through the Importer interface.
 * The constructor maps the headings used by the test files to mandate properties and sets the
 * separators and date format. Each bad variant adds a third mandate row that parse rejects with
 * IllegalArgumentException, and getErrorRow then reports that row, counted from 1.
 */
package com.zennofen.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.DirectDebitMandateImportProfile;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mandates read from a CSV file and an Excel sheet through an import profile; a wrong row is reported */
class TableImporterTest {

	@TempDir
	Path dir;

	/**
	 * JUnit creates a new instance for each test, so each test gets a fresh profile filled in by
	 * the constructor.
	 */
	private final DirectDebitMandateImportProfile profile = new DirectDebitMandateImportProfile();

	TableImporterTest() {
		profile.setSeparator(";");
		profile.setDecimalSeparator(",");
		profile.setDateFormat("dd-mm-yyyy");
		profile.setMandateReference("Kenmerk");
		// The heading is padded with spaces, yet it still finds the "IBAN" column, as check shows
		// by reading the cell with both spellings.
		profile.setDebtorIban(" IBAN ");
		profile.setSignatureDate("Getekend");
		profile.setSeqTp("Type");
		profile.setDefaultAmount("Bedrag");
		profile.setDefaultCurrency("Munt");
	}

	@Test
	void importsCsv() throws Exception {
		// The file starts with a byte order mark and has a blank line between the rows, which is
		// skipped. The first amount is quoted and uses a thousands dot, giving 1234.50. Lower-case
		// "frst" is read as FRST, and the Opmerking column is not mapped.
		final String csv = "\uFEFFKenmerk;IBAN;Getekend;Type;Bedrag;Munt;Opmerking\n"
				+ "M-1;NL91ABNA0417164300;01-02-2024;frst;\"1.234,50\";EUR;x\n\n"
				+ "M-2;DE89370400440532013000;15-03-2024;RCUR;7,25;;\n";
		final File file = write("good.csv", csv);
		final CsvImporter<DirectDebitMandate> importer = new CsvImporter<>(file, profile, DirectDebitMandate.class);
		importer.parse();
		check(importer);

		// The added M-3 row has type ONCE, which parse refuses. It is reported as row 5 because
		// rows are counted from 1 including the blank line: heading 1, M-1 2, blank 3, M-2 4, M-3
		// 5.
		final CsvImporter<DirectDebitMandate> bad = new CsvImporter<>(write("bad.csv", csv + "M-3;NL91ABNA0417164300;01-02-2024;ONCE;1;EUR\n"),
				profile, DirectDebitMandate.class);
		assertThrows(IllegalArgumentException.class, bad::parse);
		assertEquals(5, bad.getErrorRow());
		// A CSV file is not a workbook, so the Excel importer refuses it as soon as it is
		// constructed.
		assertThrows(InvalidFormatException.class, () -> new ExcelImporter<>(file, profile, null, DirectDebitMandate.class));
	}

	@Test
	void importsExcel() throws Exception {
		// The sheet name selects the second sheet, skipping the empty "Leeg" sheet.
		final ExcelImporter<DirectDebitMandate> importer = new ExcelImporter<>(workbook(false), profile, "Mandaten", DirectDebitMandate.class);
		importer.parse();
		check(importer);

		try (ExcelImporter<DirectDebitMandate> bad = new ExcelImporter<>(workbook(true), profile, "Mandaten", DirectDebitMandate.class)) {
			assertThrows(IllegalArgumentException.class, bad::parse);
			// The sheet has no blank row, so M-3 is the fourth row (heading, M-1, M-2, M-3), and
			// its text "gisteren" stands where a date cell is expected.
			assertEquals(4, bad.getErrorRow());
		}
	}

	/**
	 * compareTo ignores the scale of the decimal, because an amount read from Excel as a double
	 * need not carry the trailing zero of 1234.50.
	 */
	private void check(final Importer<DirectDebitMandate> importer) {
		assertNull(importer.getErrorRow());
		final List<DirectDebitMandate> mandates = importer.getBeans();
		assertEquals(2, mandates.size());
		final DirectDebitMandate first = mandates.get(0);
		assertEquals("M-1", first.getMandateReference());
		assertEquals(LocalDate.of(2024, 2, 1), first.getSignatureDate());
		assertEquals(SequenceType1Code.FRST, first.getSeqTp());
		assertEquals(0, new BigDecimal("1234.50").compareTo(first.getDefaultAmount()));
		assertEquals(Currency.EUR, first.getDefaultCurrency());
		// The raw cell text of a column, looked up by its heading, for a given imported bean.
		assertEquals("NL91ABNA0417164300", importer.getTableProperty(first, profile.getDebtorIban()));
		assertEquals(0, new BigDecimal("7.25").compareTo(mandates.get(1).getDefaultAmount()));
		assertEquals("DE89370400440532013000", importer.getTableProperty(mandates.get(1), "IBAN"));
	}

	private File write(final String name, final String text) throws Exception {
		// Written as UTF-8, so the byte order mark in the text is the file's first bytes.
		return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
	}

	/** The mandates on the second sheet, the signature dates as date cells and the amounts as numbers */
	private File workbook(final boolean wrongRow) throws Exception {
		// The name comes from the flag, so the good workbook and the bad one are separate files in
		// the same directory.
		final File file = dir.resolve(wrongRow + ".xlsx").toFile();
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file.toPath())) {
			workbook.createSheet("Leeg");
			final Sheet sheet = workbook.createSheet("Mandaten");
			final CellStyle dateStyle = workbook.createCellStyle();
			// The cell style gives the date cells a date format, since Excel stores dates as
			// numbers.
			dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("dd-mm-yyyy"));
			// M-2 has only five cells, so its currency cell is absent.
			final List<Object[]> rows = new ArrayList<>(List.of(new Object[] { "Kenmerk", "IBAN", "Getekend", "Type", "Bedrag", "Munt" },
					new Object[] { "M-1", "NL91ABNA0417164300", LocalDate.of(2024, 2, 1), "FRST", 1234.5, "EUR" },
					new Object[] { "M-2", "DE89370400440532013000", LocalDate.of(2024, 3, 15), "RCUR", 7.25 }));
			if (wrongRow) {
				rows.add(new Object[] { "M-3", "NL91ABNA0417164300", "gisteren", "RCUR", 1.0, "EUR" });
			}
			for (int r = 0; r < rows.size(); r++) {
				final Row row = sheet.createRow(r);
				for (int c = 0; c < rows.get(r).length; c++) {
					final Object value = rows.get(r)[c];
					// Dates, doubles and text each become the matching cell type; a value of any
					// other type would fail the String cast.
					if (value instanceof LocalDate) {
						row.createCell(c).setCellValue((LocalDate) value);
						row.getCell(c).setCellStyle(dateStyle);
					} else if (value instanceof Double) {
						row.createCell(c).setCellValue((Double) value);
					} else {
						row.createCell(c).setCellValue((String) value);
					}
				}
			}
			workbook.write(out);
		}
		return file;
	}
}
