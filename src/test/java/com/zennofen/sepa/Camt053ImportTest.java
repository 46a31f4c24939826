/*
 * Reads hand-made camt.053 statements in versions 001.02 and 001.08, each through its own
 * Camt053Importer, and checks the bank statement entries each produces. fromInputStream unmarshals
 * the file, and getBankStatementEntries turns the document into entries. Each importer must refuse
 * the other version with a JAXBException. A statement whose balance does not add up must fail with
 * an IOException when entries are built.
 */
package com.zennofen.sepa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.BankStatementEntry;
import com.zennofen.domain.BankStatementEntryType;
import com.zennofen.sepa.camt_053_001_02.Camt053Importer;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** camt.053 statements made by hand from the message definition, read into bank statement entries */
class Camt053ImportTest {

	/**
	 * Opens a resource file located by SepaImportTest.file; the caller closes it through the
	 * importer or not at all.
	 */
	private static InputStream in(final String name) throws IOException {
		return Files.newInputStream(SepaImportTest.file(name).toPath());
	}

	@Test
	void readsCamt05300102() throws Exception {
		final Camt053Importer importer = new Camt053Importer();
		// fromInputStream yields a JAXB element; getValue takes the document that the entries are
		// built from.
		final List<BankStatementEntry> entries = importer.getBankStatementEntries(importer.fromInputStream(in("camt.053.001.02.xml")).getValue());
		assertEquals(4, entries.size(), "two transactions of a batch, a return and a credit; the pending entry is left out");
		final BankStatementEntry first = entries.get(0);
		// The statement id of an entry is the statement's own identification, with no file-name
		// prefix as in the MT940 parser.
		assertEquals("2024-03-11-001", first.getStmtId());
		assertEquals("NL91ABNA0417164300", first.getOwnIban());
		assertEquals(new BigDecimal("25.00"), first.getAmt());
		assertEquals("EUR", first.getAmt_Ccy());
		assertEquals("CRDT", first.getCdtDbtInd());
		assertEquals(BankStatementEntryType.SDD, first.getType());
		// The bank transaction code is joined from domain, family and sub-family with dashes.
		assertEquals("PMNT-IDDT-ESDD", first.getBkTxCd());
		assertEquals(LocalDate.of(2024, 3, 8), first.getBookgDt());
		assertEquals("E2E-1", first.getEndToEndId());
		assertEquals("M-001", first.getMndtId());
		assertEquals("PI-1", first.getPmtInfId());
		assertEquals("SDD-2024-0001", first.getMsgId());
		assertEquals("J. Jansen", first.getRltdPty_Nm());
		assertEquals("NL37INGB0004727231", first.getRltdPtyAcct_Id_IBAN());
		assertEquals("INGBNL2A", first.getRltdAgt_FinInstnId_BIC());
		assertEquals("Contributie maart", first.getRmtInf_Ustrd());
		assertEquals("BANKREF-1", first.getAcctSvcrRef());
		// The second transaction of the same batch entry becomes its own entry with its own
		// amount.
		assertEquals(new BigDecimal("12.50"), entries.get(1).getAmt());
		final BankStatementEntry returned = entries.get(2);
		assertTrue(returned.isRvslInd());
		assertEquals("DBIT", returned.getCdtDbtInd());
		assertEquals("AM04", returned.getRtrInf_Rsn_Cd());
		assertEquals("P. Bakker", returned.getRltdPty_Nm(), "the other party of a returned direct debit is its debtor");
		assertEquals(new BigDecimal("12.50"), returned.getAmt());
		final BankStatementEntry credit = entries.get(3);
		assertEquals(BankStatementEntryType.SCT, credit.getType());
		assertEquals("Gemeente Delft", credit.getRltdPty_Nm());
		assertEquals(LocalDate.of(2024, 3, 12), credit.getValDt());
		assertEquals(new BigDecimal("100.00"), credit.getAmt());

		assertThrows(JAXBException.class, () -> new Camt053Importer().fromInputStream(in("camt.053.001.08.xml")),
				"another version is an error, so that the next importer is tried");
		// Changing the balance amount in the text by one unit must make entry building fail, so
		// the balances are checked against the entries.
		final String wrongBalance = Files.readString(SepaImportTest.file("camt.053.001.02.xml").toPath()).replace("1125.00", "1126.00");
		assertThrows(IOException.class, () -> importer.getBankStatementEntries(importer.fromInputStream(
				new ByteArrayInputStream(wrongBalance.getBytes(StandardCharsets.UTF_8))).getValue()));
	}

	@Test
	void readsCamt05300108() throws Exception {
		// Fully qualified, because the 001.08 importer has the same simple name as the 001.02 one
		// imported above.
		final com.zennofen.sepa.camt_053_001_08.Camt053Importer importer = new com.zennofen.sepa.camt_053_001_08.Camt053Importer();
		final List<BankStatementEntry> entries = importer.getBankStatementEntries(importer.fromInputStream(in("camt.053.001.08.xml")).getValue());
		assertEquals(2, entries.size());
		final BankStatementEntry transfer = entries.get(0);
		assertEquals("DE89370400440532013000", transfer.getOwnIban());
		// With a single transaction the entry amount and the transaction amount are the same.
		assertEquals(new BigDecimal("310.40"), transfer.getAmt(), "the amount of the only transaction is the entry's");
		assertEquals("DBIT", transfer.getCdtDbtInd());
		assertFalse(transfer.isRvslInd());
		assertEquals(BankStatementEntryType.SCT, transfer.getType());
		assertEquals("RE-77", transfer.getEndToEndId());
		assertEquals("SCT-2024-0009", transfer.getMsgId());
		assertEquals("Uhren AG", transfer.getRltdPty_Nm());
		assertEquals("CH9300762011623852957", transfer.getRltdPtyAcct_Id_IBAN());
		assertEquals("UBSWCHZH80A", transfer.getRltdAgt_FinInstnId_BIC());
		final BankStatementEntry fee = entries.get(1);
		assertEquals(BankStatementEntryType.OTHER, fee.getType());
		// A proprietary code appears here as code and issuer joined by a plus sign.
		assertEquals("NCHG+805", fee.getBkTxCd());
		assertEquals("Entgelt Auslandsueberweisung", fee.getAddtlNtryInf());
		// The fee has no transaction details, so no end-to-end id is set.
		assertNull(fee.getEndToEndId());
		// The 001.08 importer refuses a 001.02 document, mirroring the check in the first test.
		assertThrows(JAXBException.class, () -> importer.fromInputStream(in("camt.053.001.02.xml")));
	}
}
