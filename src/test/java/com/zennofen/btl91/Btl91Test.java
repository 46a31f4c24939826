/*
 * Turns a BTL91 test resource, read as ASCII lines, into a batch with Btl91Parser, then fills the
 * batch by its own parse() after the allowed currencies are set, so that filter must come between
 * the two calls. Orders in a currency outside the allowed set are expected to be left out and
 * flagged. A copy with one changed digit run, or with that line removed, must make
 * Btl91Parser.parse throw a ParseException.
 */
package com.zennofen.btl91;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A BTL91 file with an order in euro and one in dollars; currencies not allowed are left out; a damaged file fails */
class Btl91Test {

	@Test
	void readsOrders() throws Exception {
		final List<String> lines = Files.readAllLines(Path.of(getClass().getResource("btl91.txt").toURI()), StandardCharsets.US_ASCII);
		// Btl91Parser.parse only builds the batch object; the orders are read by batch.parse()
		// below, which uses the currencies set in between.
		final Btl91Batch batch = new Btl91Parser().parse(lines);
		batch.setAllowedCurrencies(EnumSet.of(Currency.EUR, Currency.GBP));
		batch.parse();
		assertTrue(batch.getContainsUnsupportedCurr(), "the order in USD is left out");
		assertEquals("ZENNOFEN BV", batch.getBatch().getNm());
		assertEquals("NL20INGB0001234567", batch.getBatch().getAcct_Id_IBAN());
		// With EUR and GBP allowed, one of the two orders remains, and it is both the single bean
		// and the single batch entry.
		assertEquals(1, batch.getBeans().size());
		final CreditTransferInitiation cti = batch.getBatch().getEntries().get(0);
		assertEquals(new BigDecimal("250.125"), cti.getInstdAmt());
		assertEquals(Currency.EUR, cti.getInstdAmt_Ccy());
		assertEquals("GMBH BEISPIEL", cti.getCdtr_Nm());
		assertEquals("DE89370400440532013000", cti.getCdtrAcct_Id_IBAN());
		assertEquals("FACTUUR 2024-17", cti.getRmtInf_Ustrd());
		assertEquals("SHAR", cti.getChrgBr());

		final Btl91Batch all = new Btl91Parser().parse(lines);
		// Even with every Currency constant allowed, the flag stays set, because the dollar
		// order's currency has no constant in the domain enum.
		all.setAllowedCurrencies(EnumSet.allOf(Currency.class));
		all.parse();
		assertTrue(all.getContainsUnsupportedCurr(), "USD is no currency of the domain");

		final List<String> damaged = new ArrayList<>(lines);
		damaged.set(9, damaged.get(9).replace("000000000250125", "000000000250126"));
		// The altered digit must be caught, and the exception's error offset is pinned to 12.
		assertEquals(12, assertThrows(ParseException.class, () -> new Btl91Parser().parse(damaged)).getErrorOffset());
		// Dropping the altered line altogether must be refused as well.
		damaged.remove(9);
		assertThrows(ParseException.class, () -> new Btl91Parser().parse(damaged));
	}
}
