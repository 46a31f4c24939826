/*
 * Checks the two Italian CBI readers: CBIBONParser fills a credit-transfer batch and CBIRIDParser
 * a direct-debit batch. Each parser is opened in try-with-resources, and parse() runs before
 * getBatch() and getBeans() are read. Damaged copies, made by replacing one substring of the text
 * and writing it to a temporary directory, must make parse() throw IllegalArgumentException, as
 * must a file of the other kind.
 */
package com.zennofen.cbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.DirectDebitInitiation;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Italian CBI files of credit transfers (bonifici) and direct debits (RID) read into batches; damaged files fail */
class CBITest {

	@TempDir
	Path dir;

	private File resource(final String name) throws Exception {
		return new File(getClass().getResource(name).toURI());
	}

	/**
	 * ISO-8859-1 maps each byte to one char and back, so the copy differs from the resource only
	 * where the replaced text occurs; String.replace changes every occurrence, not just the first.
	 */
	private File damaged(final File file, final String from, final String to) throws Exception {
		final String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
		return Files.writeString(dir.resolve("damaged"), text.replace(from, to), StandardCharsets.ISO_8859_1).toFile();
	}

	@Test
	void readsBonifici() throws Exception {
		final File file = resource("bonifici.txt");
		try (CBIBONParser parser = new CBIBONParser(file)) {
			// getBatch() and getBeans() only hold what this call filled in, so it must come first.
			parser.parse();
			assertEquals("ZENNOFEN SRL", parser.getBatch().getNm());
			assertEquals("IT12A0306909400000000123456", parser.getBatch().getAcct_Id_IBAN());
			assertEquals(2, parser.getBeans().size());
			final CreditTransferInitiation first = parser.getBatch().getEntries().get(0);
			assertEquals(new BigDecimal("1234.56"), first.getInstdAmt());
			assertEquals("MARIO ROSSI", first.getCdtr_Nm());
			// A creditor account that is not an IBAN is expected to stay as given in the Othr_Id
			// field rather than be converted.
			assertEquals("000000654321", first.getCdtrAcct_Id_Othr_Id(), "no IBAN: the domestic account stays");
			assertEquals("0503411701", first.getCdtrAgt_FinInstnId_BIC());
			assertEquals("FATTURA 12/2024", first.getRmtInf_Ustrd());
			final CreditTransferInitiation second = parser.getBatch().getEntries().get(1);
			assertEquals(new BigDecimal("100.00"), second.getInstdAmt());
			assertEquals("LUIGI BIANCHI", second.getCdtr_Nm());
			assertEquals("IT60X0542811101000000123456", second.getCdtrAcct_Id_IBAN());
		}
		// try-with-resources closes the parser even though parse throws, and assertThrows catches
		// the exception so the test goes on to the next file.
		try (CBIBONParser parser = new CBIBONParser(damaged(file, "0000014", "0000013"))) {
			assertThrows(IllegalArgumentException.class, parser::parse);
		}
		// The RID resource must be rejected by the bonifici parser, so a well-formed file of the
		// wrong kind is expected to fail too.
		try (CBIBONParser parser = new CBIBONParser(resource("rid.txt"))) {
			assertThrows(IllegalArgumentException.class, parser::parse, "a RID file is no file of bonifici");
		}
	}

	@Test
	void readsRid() throws Exception {
		final File file = resource("rid.txt");
		try (CBIRIDParser parser = new CBIRIDParser(file)) {
			parser.parse();
			assertEquals("ZENNOFEN SRL", parser.getBatch().getNm());
			assertEquals("IT12A0306909400000000123456", parser.getBatch().getAcct_Id_IBAN());
			assertEquals(2, parser.getBeans().size());
			final DirectDebitInitiation first = parser.getBatch().getEntries().get(0);
			assertEquals(new BigDecimal("25.00"), first.getInstdAmt());
			assertEquals(LocalDate.of(2024, 7, 10), first.getReqdColltnDt());
			assertEquals("MARIO ROSSI", first.getDbtr_Nm());
			assertEquals("IT60X0542811101000000123456", first.getDbtrAcct_Id_IBAN());
			assertEquals("CLIENTE0001", first.getMndtId());
			final DirectDebitInitiation second = parser.getBatch().getEntries().get(1);
			assertEquals(new BigDecimal("40.00"), second.getInstdAmt());
			assertEquals("LUIGI BIANCHI", second.getDbtr_Nm());
			// Unlike the bonifici reader, which keeps a non-IBAN account in Othr_Id, the RID
			// reader is expected to leave it in the IBAN field.
			assertEquals("000000654321", second.getDbtrAcct_Id_IBAN());
			assertEquals("0503411701", second.getDbtrAgt_FinInstnId_BIC());
		}
		try (CBIRIDParser parser = new CBIRIDParser(damaged(file, "0000000004000", "0000000004001"))) {
			assertThrows(IllegalArgumentException.class, parser::parse);
			// After a failed parse the batch is expected to be null, so no half-read batch can be
			// picked up.
			assertNull(parser.getBatch());
		}
	}
}
