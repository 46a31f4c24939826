/*
 * Reads one CLIEOP03 resource twice: a ClieopToDirectDebitBatch handler keeps its direct debits
 * and a ClieopToCreditTransferBatch handler keeps its payments. Each handler is passed to the
 * ClieopParser constructor and also handed the parser by setParser before its own parse(), so the
 * two are wired both ways. A plain ClieopParserEventHandlerAdapter must get through the file from
 * a LineNumberReader without error. A copy with one changed digit run must fail with a message
 * naming record 12 and leave no batch, and a DTAUS file must be refused.
 */
package com.zennofen.clieop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A CLIEOP03 file with a batch of direct debits and one of payments, read by both converters; a damaged file fails */
class ClieopTest {

	@TempDir
	Path dir;

	@Test
	void readsDirectDebitsAndPayments() throws Exception {
		final File file = new File(getClass().getResource("clieop03.txt").toURI());
		final ClieopToDirectDebitBatch ddHandler = new ClieopToDirectDebitBatch();
		try (ClieopParser parser = new ClieopParser(file, ddHandler)) {
			ddHandler.setParser(parser);
			// The handler drives the parse, so it must have the parser set first; the parser is
			// closed when the try block ends.
			ddHandler.parse();
		}
		final DirectDebitBatch dd = ddHandler.getBatch();
		assertEquals("VERENIGING ZENNOFEN", dd.getNm());
		assertEquals("NL20INGB0001234567", dd.getAcct_Id_IBAN());
		assertEquals(2, ddHandler.getBeans().size());
		final DirectDebitInitiation first = dd.getEntries().get(0);
		assertEquals(new BigDecimal("12.50"), first.getInstdAmt());
		assertEquals("P. DE VRIES", first.getDbtr_Nm());
		assertEquals("123456789", first.getDbtrAcct_Id_IBAN(), "a bank account number without bank code stays");
		// Both the structured reference and the free text of a debit are kept.
		assertEquals("0000000000004711", first.getRmtInf_Strd_CdtrRefInf_Ref());
		assertEquals("CONTRIBUTIE 2024 LID 4711", first.getRmtInf_Ustrd());
		assertEquals(LocalDate.of(2024, 7, 1), first.getReqdColltnDt());
		final DirectDebitInitiation second = dd.getEntries().get(1);
		assertEquals(new BigDecimal("100.00"), second.getInstdAmt());
		assertEquals("K. BAKKER", second.getDbtr_Nm());
		assertEquals("NL36INGB0007654321", second.getDbtrAcct_Id_IBAN());

		final ClieopToCreditTransferBatch ctHandler = new ClieopToCreditTransferBatch();
		try (ClieopParser parser = new ClieopParser(file, ctHandler)) {
			ctHandler.setParser(parser);
			ctHandler.parse();
		}
		// The same file yields one payment for this handler; the direct debits read above are not
		// part of it.
		assertEquals(1, ctHandler.getBeans().size());
		final CreditTransferInitiation payment = ctHandler.getBatch().getEntries().get(0);
		assertEquals(new BigDecimal("20.00"), payment.getInstdAmt());
		assertEquals("J. JANSEN", payment.getCdtr_Nm());
		assertEquals("NL08INGB0000000555", payment.getCdtrAcct_Id_IBAN());
		// The payment's debtor account is the file's own account, the one the direct-debit batch
		// above holds as Acct_Id_IBAN.
		assertEquals("NL20INGB0001234567", payment.getDbtrAcct_Id_IBAN());

		// ClieopParser also accepts a LineNumberReader instead of a File; the test only checks
		// that parse completes.
		try (LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
			new ClieopParser(reader, new ClieopParserEventHandlerAdapter()).parse();
		}

		final String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
		final File damaged = Files.writeString(dir.resolve("damaged.txt"), text.replace("01335802440000002", "01335802440000003"),
				StandardCharsets.ISO_8859_1).toFile();
		final ClieopToDirectDebitBatch handler = new ClieopToDirectDebitBatch();
		try (ClieopParser parser = new ClieopParser(damaged, handler)) {
			handler.setParser(parser);
			// The error message is expected to start with the number of the failing record.
			assertTrue(assertThrows(IllegalArgumentException.class, handler::parse).getMessage().startsWith("Record 12"));
		}
		// A failed parse leaves the handler without a batch.
		assertNull(handler.getBatch());
		// A DTAUS resource from another package is refused by the parser even with the adapter as
		// handler.
		assertThrows(IllegalArgumentException.class, () -> new ClieopParser(new File(getClass()
				.getResource("/com/zennofen/dta/dtaus.txt").toURI()), new ClieopParserEventHandlerAdapter()).parse());
	}
}
