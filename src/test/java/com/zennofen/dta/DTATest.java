package com.zennofen.dta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.dta_ch.DTACHParser;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** German DTAUS and Swiss DTA files read into batches; damaged files fail */
class DTATest {

	@TempDir
	Path dir;

	/**
	 * The name is resolved against this class's package, com.zennofen.dta.
	 */
	private File resource(final String name) throws Exception {
		return new File(getClass().getResource(name).toURI());
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so only the replaced text changes; every call
	 * overwrites the same file named damaged.
	 */
	private File damaged(final File file, final String from, final String to) throws Exception {
		final String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
		return Files.writeString(dir.resolve("damaged"), text.replace(from, to), StandardCharsets.ISO_8859_1).toFile();
	}

	@Test
	void readsDtaus() throws Exception {
		final File file = resource("dtaus.txt");
		final DTAToDirectDebitBatch handler = new DTAToDirectDebitBatch();
		try (DTAParser parser = new DTAParser(file, handler)) {
			// The handler needs its parser set before parse; try closes the parser.
			handler.setParser(parser);
			handler.parse();
		}
		assertEquals("ZENNOFEN GMBH", handler.getBatch().getNm());
		assertEquals("0532013000", handler.getBatch().getAcct_Id_IBAN());
		assertEquals(2, handler.getBeans().size());
		final DirectDebitInitiation first = handler.getBatch().getEntries().get(0);
		assertEquals(new BigDecimal("12.50"), first.getInstdAmt());
		assertEquals("MAX MUSTERMANN", first.getDbtr_Nm());
		assertEquals("1234567890", first.getDbtrAcct_Id_IBAN());
		// Each entry takes the creditor account from the header, not from its own record.
		assertEquals("0532013000", first.getCdtrAcct_Id_IBAN(), "the creditor's account as in the header");
		assertEquals("BEITRAG JULI", first.getRmtInf_Ustrd());
		assertEquals(LocalDate.of(2024, 7, 5), first.getReqdColltnDt());
		final DirectDebitInitiation second = handler.getBatch().getEntries().get(1);
		assertEquals(new BigDecimal("100.00"), second.getInstdAmt());
		assertEquals("ERIKA MUSTERFRAU GEB. GABLER", second.getDbtr_Nm());
		assertEquals("0000123456", second.getDbtrAcct_Id_IBAN());
		assertEquals("RECHNUNG 2024-07 KUNDE 815 DANKE", second.getRmtInf_Ustrd());

		final DTAToCreditTransferBatch credit = new DTAToCreditTransferBatch();
		try (DTAParser parser = new DTAParser(file, credit)) {
			credit.setParser(parser);
			// A direct debit file given to the credit transfer handler fails instead of giving an
			// empty batch.
			assertThrows(IllegalArgumentException.class, credit::parse, "a file of direct debits holds no credit transfers");
		}
		// A one-digit change in the file makes parse fail rather than return changed amounts.
		try (DTAParser parser = new DTAParser(damaged(file, "0000000011250", "0000000011251"), handler)) {
			handler.setParser(parser);
			assertThrows(IllegalArgumentException.class, handler::parse);
		}
		// With the adapter as handler the parser alone refuses the damaged file.
		try (DTAParser parser = new DTAParser(damaged(file, "0274C", "0275C"), new DTAParserEventHandlerAdapter())) {
			assertThrows(IllegalArgumentException.class, parser::parse);
		}
	}

	@Test
	void readsSwissDta() throws Exception {
		// An absolute resource path, since the Swiss file lies in the dta_ch package.
		final File file = new File(getClass().getResource("/com/zennofen/dta_ch/dta.txt").toURI());
		try (DTACHParser parser = new DTACHParser(file)) {
			parser.parse();
			final CreditTransferBatch batch = parser.getBatch();
			assertEquals("ZENNOFEN AG", batch.getNm());
			assertEquals("CH9300762011623852957", batch.getAcct_Id_IBAN());
			assertEquals(2, parser.getBeans().size());
			final CreditTransferInitiation domestic = batch.getEntries().get(0);
			assertEquals(new BigDecimal("1250.50"), domestic.getInstdAmt());
			assertEquals(Currency.CHF, domestic.getInstdAmt_Ccy());
			assertEquals("HANS MUSTER", domestic.getCdtr_Nm());
			// The domestic creditor account is in Othr_Id; the second entry has an IBAN and a
			// currency of its own.
			assertEquals("80-2-2", domestic.getCdtrAcct_Id_Othr_Id());
			assertEquals("RECHNUNG 42 DANKE", domestic.getRmtInf_Ustrd());
			final CreditTransferInitiation iban = batch.getEntries().get(1);
			assertEquals(new BigDecimal("99.95"), iban.getInstdAmt());
			assertEquals(Currency.EUR, iban.getInstdAmt_Ccy());
			assertEquals("GMBH BEISPIEL", iban.getCdtr_Nm());
			assertEquals("DE89370400440532013000", iban.getCdtrAcct_Id_IBAN());
		}
		// After a failed parse getBatch gives null, not a partial batch.
		try (DTACHParser parser = new DTACHParser(damaged(file, "1350,45", "1350,46"))) {
			assertThrows(IllegalArgumentException.class, parser::parse);
			assertNull(parser.getBatch());
		}
	}
}
