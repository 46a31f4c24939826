/*
 * Runs ZennofenTool as a separate JVM, with the test's own java binary and class path, to turn the
 * same three direct debits into pain.008 XML, once from a semicolon-separated CSV and once from an
 * Excel workbook. A properties map ties each field name to a column header. Each output must
 * validate against the pain.008.001.02 schema under target/xsd and carry the expected count and
 * control sum, and a missing input must end with exit code 1 and a message.
 */
package com.zennofen.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZennofenToolTest {

	/**
	 * HEADER has 12 columns: the 8 per-debit columns of ROWS followed by the 4 creditor columns
	 * that row() appends.
	 */
	private static final String[] HEADER = { "Reference", "Amount", "Mandate", "Signed", "Sequence", "Collection date",
			"Name", "IBAN", "Creditor", "Creditor IBAN", "Creditor BIC", "Creditor ID" };
	private static final String[][] ROWS = {
			{ "INV-1", "12,50", "M-1", "01-02-2024", "FRST", "15-01-2027", "Jan Jansen", "DE89370400440532013000" },
			{ "INV-2", "20,00", "M-2", "01-03-2024", "RCUR", "15-01-2027", "Marie Dupont", "FR1420041010050500013M02606" },
			{ "INV-3", "7,25", "M-3", "10-03-2024", "RCUR", "15-01-2027", "Piet de Vries", "BE68539007547034" } };
	private static final String[] CREDITOR = { "Club", "NL91ABNA0417164300", "ABNANL2A", "DE98ZZZ09999999999" };

	@TempDir
	Path dir;

	/**
	 * Copies a transaction into the first columns and CREDITOR after it, so transaction length
	 * plus creditor length must equal HEADER length (8 + 4 = 12), or arraycopy throws.
	 */
	private static String[] row(String[] transaction) {
		String[] row = new String[HEADER.length];
		System.arraycopy(transaction, 0, row, 0, transaction.length);
		System.arraycopy(CREDITOR, 0, row, transaction.length, CREDITOR.length);
		return row;
	}

	/** Runs the tool as its own program, as a user does */
	private Process run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ZennofenTool.class.getName()));
		command.addAll(List.of(args));
		// Standard error is merged into standard output, so one stream holds everything the tool
		// printed for the failure messages.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.waitFor();
		return process;
	}

	private void assertValidPain008(Path xml) throws Exception {
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new File("target/xsd/pain.008.001.02.xsd")).newValidator()
				.validate(new StreamSource(xml.toFile()));
		String text = Files.readString(xml);
		// The count is 3 rows and the control sum is 12.50 + 20.00 + 7.25 = 39.75.
		assertTrue(text.contains("<NbOfTxs>3</NbOfTxs>"));
		assertTrue(text.contains("<CtrlSum>39.75</CtrlSum>"));
	}

	@Test
	void csvAndExcelBecomePain008AndAMissingInputIsReported() throws Exception {
		Path map = dir.resolve("map.properties");
		// Keys are the tool's field names and values the headers above; the comma decimal
		// separator matches amounts such as 12,50.
		Files.writeString(map, "separator=;\ndecimalSeparator=,\ndateFormat=dd-mm-yyyy\nendToEndId=Reference\n"
				+ "instdAmt=Amount\nmndtId=Mandate\ndtOfSgntr=Signed\nseqTp=Sequence\nreqdColltnDt=Collection date\n"
				+ "dbtr_Nm=Name\ndbtrAcct_Id_IBAN=IBAN\ncdtr_Nm=Creditor\ncdtrAcct_Id_IBAN=Creditor IBAN\n"
				+ "cdtrAgt_FinInstnId_BIC=Creditor BIC\ncdtrSchmeId_Id=Creditor ID\n");

		StringBuilder csv = new StringBuilder(String.join(";", HEADER)).append('\n');
		for (String[] transaction : ROWS) {
			csv.append(String.join(";", row(transaction))).append('\n');
		}
		Path csvFile = Files.writeString(dir.resolve("debits.csv"), csv);
		Process csvRun = run("-p812", "--csv", "--map", map.toString(), "--input", csvFile.toString(), "--output",
				dir.resolve("csv.xml").toString());
		// The tool's own output is the assertion message, so a failing run shows what it printed.
		assertEquals(0, csvRun.exitValue(), new String(csvRun.getInputStream().readAllBytes()));
		assertValidPain008(dir.resolve("csv.xml"));

		Path excelFile = dir.resolve("debits.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(excelFile)) {
			Sheet sheet = workbook.createSheet();
			// r runs from 0 to ROWS.length inclusive: row 0 is the header and row r holds ROWS[r -
			// 1].
			for (int r = 0; r <= ROWS.length; r++) {
				Row row = sheet.createRow(r);
				String[] cells = 0 == r ? HEADER : row(ROWS[r - 1]);
				for (int c = 0; c < cells.length; c++) {
					// Every cell is written as a string, so amounts and dates reach the tool as
					// text, just as in the CSV.
					row.createCell(c).setCellValue(cells[c]);
				}
			}
			workbook.write(out);
		}
		Process excelRun = run("-p812", "--excel", "--map", map.toString(), "--input", excelFile.toString(),
				"--output", dir.resolve("excel.xml").toString());
		assertEquals(0, excelRun.exitValue(), new String(excelRun.getInputStream().readAllBytes()));
		assertValidPain008(dir.resolve("excel.xml"));

		Process missing = run("-p812", "--csv", "--map", map.toString(), "--input", dir.resolve("none.csv").toString(),
				"--output", dir.resolve("none.xml").toString());
		// A missing input file must end the process with exit code 1 and a message naming the
		// problem.
		assertEquals(1, missing.exitValue());
		assertTrue(new String(missing.getInputStream().readAllBytes()).contains("Cannot read input file"));
	}
}
