/*
 * Reads a hand-made MT940 file through MT940Parser and checks the fields of each resulting bank
 * statement entry. The entries come from a Dutch statement with structured :86: lines and from a
 * German statement with numbered subfields. The helper parse() sets a reader and a statement id on
 * a new parser, then runs parse() and collects the entries. Variants of the same text check layout
 * tolerance, and broken balances, broken debit/credit marks or non-MT940 input must raise
 * IOException.
 */
package com.zennofen.mt940;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.BankStatementEntry;
import com.zennofen.domain.BankStatementEntryType;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** An MT940 file made by hand from the SWIFT layout (a Dutch structured and a German statement), read into entries */
class MT940ParserTest {

	/**
	 * A new parser is made for every call, so the variants of the text below never share state.
	 * The id passed to setStmtId becomes the prefix of each entry's statement id, as in
	 * mt940.sta/00071.
	 */
	private static List<BankStatementEntry> parse(final String text) throws IOException {
		final MT940Parser parser = new MT940Parser();
		parser.setReader(new LineNumberReader(new StringReader(text)));
		parser.setStmtId("mt940.sta");
		parser.parse();
		return parser.getBankStatementEntries();
	}

	@Test
	void readsMt940Statements() throws Exception {
		// The path is relative to the working directory, which is the project root when the tests
		// run from the build.
		final String text = Files.readString(Path.of("src/test/resources/formats/mt940.sta"));
		final List<BankStatementEntry> entries = parse(text);
		// Five entries in total: three from the Dutch statement (a collection batch, a returned
		// direct debit and a transfer) and two from the German one.
		assertEquals(5, entries.size());
		final BankStatementEntry batch = entries.get(0);
		assertEquals("mt940.sta/00071", batch.getStmtId());
		// The account line carries a currency after the IBAN; only the IBAN is kept.
		assertEquals("NL69INGB0123456789", batch.getOwnIban(), "the IBAN without the currency");
		assertEquals(new BigDecimal("37.50"), batch.getAmt());
		assertEquals("EUR", batch.getAmt_Ccy());
		assertEquals("CRDT", batch.getCdtDbtInd());
		assertEquals(BankStatementEntryType.SDD, batch.getType());
		assertEquals("PI-1", batch.getPmtInfId());
		assertEquals("SEPA Incasso maart", batch.getRmtInf_Ustrd());
		assertEquals(LocalDate.of(2024, 3, 8), batch.getBookgDt());
		final BankStatementEntry returned = entries.get(1);
		assertTrue(returned.isRvslInd());
		assertEquals("DBIT", returned.getCdtDbtInd());
		assertEquals("AM04", returned.getRtrInf_Rsn_Cd());
		assertEquals("E2E-2", returned.getEndToEndId());
		assertEquals("M-002", returned.getMndtId());
		assertEquals("NL00ZZZ123456780000", returned.getCdtrSchmeId());
		assertEquals("NL02ABNA0123456789", returned.getRltdPtyAcct_Id_IBAN());
		assertEquals("P. Bakker", returned.getRltdPty_Nm());
		assertEquals("Contributie maart", returned.getRmtInf_Ustrd());
		final BankStatementEntry transfer = entries.get(2);
		assertEquals(BankStatementEntryType.SCT, transfer.getType());
		assertEquals("Schilder Verf", transfer.getRltdPty_Nm());
		assertEquals("240311003", transfer.getAcctSvcrRef());
		final BankStatementEntry debit = entries.get(3);
		// Entries of the German statement get a statement id with an extra sequence part after the
		// statement number.
		assertEquals("mt940.sta/00012/001", debit.getStmtId());
		assertEquals(new BigDecimal("99.99"), debit.getAmt());
		assertEquals("E2E-8", debit.getEndToEndId());
		assertEquals("MANDAT-8", debit.getMndtId());
		assertEquals("DE98ZZZ09999999999", debit.getCdtrSchmeId());
		assertEquals("Beitrag 2024", debit.getRmtInf_Ustrd());
		assertEquals("DE02500105170137075030", debit.getRltdPtyAcct_Id_IBAN());
		assertEquals("Erika Mustermann", debit.getRltdPty_Nm());
		assertEquals("SEPA-LASTSCHRIFT", debit.getAddtlNtryInf());
		final BankStatementEntry unstructured = entries.get(4);
		assertEquals("Auslandsueberweisung Rechnung 77 Uhren AG", unstructured.getAddtlNtryInf());
		// An entry whose :86: text has no SEPA keys gets only additional entry information, with
		// no end-to-end id.
		assertNull(unstructured.getEndToEndId());
		// a statement that the next :20: ends, without a dash line, is read too
		assertEquals(5, parse(text.replace("-}\n:20:STARTUMS", ":20:STARTUMS")).size());
		// German subfields without SEPA keys (a fee) are the remittance information
		assertEquals("Kontofuehrung Maerz", parse(text.replace(":86:Auslandsueberweisung Rechnung 77\nUhren AG",
				":86:805?00ENTGELT?20Kontofuehrung ?21Maerz")).get(4).getRmtInf_Ustrd());

		// Raising the closing balance by one cent must fail, so opening balance plus movements is
		// checked against the closing balance.
		assertThrows(IOException.class, () -> parse(text.replace(":62F:C240410EUR289,59", ":62F:C240410EUR289,60")));
		// X is neither a debit nor a credit mark in a :61: line, so the line is refused.
		assertThrows(IOException.class, () -> parse(text.replace(":61:2404100410D310,40", ":61:2404100410X310,40")));
		// An XML document is not taken for MT940; it fails with IOException.
		assertThrows(IOException.class, () -> parse("<?xml version=\"1.0\"?>\n<Document/>\n"));
	}
}
