/*
 * Checks the Belgian CIRI readers: CiriFBF128Parser and CiriVME128Parser feed a
 * CiriFBF128ToCreditTransferBatch importer, and CiriDOM128Parser feeds a
 * CiriDomFileToDirectDebitBatch importer. The importer gets its parser by setParser, runs parse()
 * while the parser is open, and its batch and beans are read after the parser is closed. Damaged
 * copies, made by substring replacement in ISO-8859-1 text, must fail with
 * IllegalArgumentException, and a parser given a file of another kind must refuse it.
 */
package com.zennofen.ciri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitInitiation;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Belgian CIRI files (payment orders, foreign payment orders, DOM'80 direct debits) read into batches; damaged files fail */
class CiriTest {

	@TempDir
	Path dir;

	private File resource(final String name) throws Exception {
		return new File(getClass().getResource(name).toURI());
	}

	/**
	 * Each call writes to the same file name in the temporary directory, so nesting two calls
	 * works: the outer call reads the inner result fully before overwriting it.
	 */
	private File damaged(final File file, final String from, final String to) throws Exception {
		final String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
		return Files.writeString(dir.resolve("damaged"), text.replace(from, to), StandardCharsets.ISO_8859_1).toFile();
	}

	@Test
	void readsPaymentOrders() throws Exception {
		final CiriFBF128ToCreditTransferBatch importer = new CiriFBF128ToCreditTransferBatch();
		try (CiriFBF128Parser parser = new CiriFBF128Parser(resource("fbf.txt"))) {
			// The importer must be given its parser before parse(); what it builds is read after
			// the try block closes the parser, so the result has to outlive it.
			importer.setParser(parser);
			importer.parse();
		}
		assertEquals("ZENNOFEN NV", importer.getBatch().getNm());
		// The own account here is no IBAN, yet it is expected in the Acct_Id_IBAN field.
		assertEquals("001234567890", importer.getBatch().getAcct_Id_IBAN());
		assertEquals(2, importer.getBeans().size());
		final CreditTransferInitiation first = importer.getBatch().getEntries().get(0);
		assertEquals(new BigDecimal("125.50"), first.getInstdAmt());
		assertEquals("JAN PEETERS", first.getCdtr_Nm());
		assertEquals("063123456789", first.getCdtrAcct_Id_Othr_Id());
		assertEquals("FACTUUR 2024/1", first.getRmtInf_Ustrd());
		final CreditTransferInitiation second = importer.getBatch().getEntries().get(1);
		assertEquals(new BigDecimal("50.00"), second.getInstdAmt());
		// The second order carries a structured creditor reference instead of free text.
		assertEquals("123456789002", second.getRmtInf_Strd_CdtrRefInf_Ref());
		// a communication that only the second record holds
		final File continued = damaged(damaged(resource("fbf.txt"), "FACTUUR 2024/1", " ".repeat(14)),
				"ANTWERPEN" + " ".repeat(27), "ANTWERPEN" + " ".repeat(13) + "FACTUUR 2024/1");
		// Both replacements keep their length, 14 and 36 characters, so every record keeps its
		// fixed width; the parser must still attach the moved text to the first order.
		try (CiriFBF128Parser parser = new CiriFBF128Parser(continued)) {
			parser.parse();
			assertEquals("FACTUUR 2024/1", parser.getBatch().getEntries().get(0).getRmtInf_Ustrd());
		}
		// A one-digit change in this digit run must make parse fail.
		try (CiriFBF128Parser parser = new CiriFBF128Parser(damaged(resource("fbf.txt"), "000000017550", "000000017551"))) {
			assertThrows(IllegalArgumentException.class, parser::parse);
		}
		// The DOM'80 resource is refused by the payment-order parser.
		try (CiriFBF128Parser parser = new CiriFBF128Parser(resource("dom80.txt"))) {
			assertThrows(IllegalArgumentException.class, parser::parse, "a DOM'80 file holds no payment orders");
		}
	}

	@Test
	void readsForeignPaymentOrders() throws Exception {
		final CiriFBF128ToCreditTransferBatch importer = new CiriFBF128ToCreditTransferBatch();
		try (CiriVME128Parser parser = new CiriVME128Parser(resource("vme.txt"))) {
			importer.setParser(parser);
			importer.parse();
		}
		assertEquals("ZENNOFEN NV", importer.getBatch().getNm());
		assertEquals(2, importer.getBeans().size());
		final CreditTransferInitiation first = importer.getBatch().getEntries().get(0);
		assertEquals(new BigDecimal("2500.00"), first.getInstdAmt());
		// Foreign orders keep their own currency, here GBP, and a charge bearer per order, SHAR
		// here and DEBT for the second.
		assertEquals(Currency.GBP, first.getInstdAmt_Ccy());
		assertEquals("ACME LTD", first.getCdtr_Nm());
		assertEquals("GB29NWBK60161331926819", first.getCdtrAcct_Id_IBAN());
		assertEquals("SHAR", first.getChrgBr());
		final CreditTransferInitiation second = importer.getBatch().getEntries().get(1);
		assertEquals(new BigDecimal("100.50"), second.getInstdAmt());
		// The second creditor has no IBAN, so the account is kept in Othr_Id.
		assertEquals("123-456-789", second.getCdtrAcct_Id_Othr_Id());
		assertEquals("DEBT", second.getChrgBr());
		try (CiriVME128Parser parser = new CiriVME128Parser(damaged(resource("vme.txt"), "000009000002", "000008000002"))) {
			assertThrows(IllegalArgumentException.class, parser::parse);
			// As with the other readers, a failed parse is expected to leave no batch behind.
			assertNull(parser.getBatch());
		}
	}

	@Test
	void readsDom80() throws Exception {
		final CiriDomFileToDirectDebitBatch importer = new CiriDomFileToDirectDebitBatch();
		try (CiriDOM128Parser parser = new CiriDOM128Parser(resource("dom80.txt"))) {
			importer.setParser(parser);
			importer.parse();
		}
		assertEquals("ZENNOFEN NV", importer.getBatch().getNm());
		// The creditor scheme id of the batch is taken from the DOM'80 file.
		assertEquals("00000012345", importer.getBatch().getCdtrSchmeId_Id());
		assertEquals(2, importer.getBeans().size());
		final DirectDebitInitiation first = importer.getBatch().getEntries().get(0);
		assertEquals(new BigDecimal("35.00"), first.getInstdAmt());
		assertEquals("000000004711", first.getMndtId());
		assertEquals(LocalDate.of(2024, 7, 10), first.getReqdColltnDt());
		assertEquals("LIDGELD 2024 KORTING", importer.getBatch().getEntries().get(1).getRmtInf_Ustrd());
		// A one-digit change in this run must make the direct-debit parse fail.
		try (CiriDOM128Parser parser = new CiriDOM128Parser(damaged(resource("dom80.txt"), "000000000009423", "000000000009424"))) {
			assertThrows(IllegalArgumentException.class, parser::parse);
		}
	}
}
