package com.zennofen.clieop;

import com.zennofen.importer.FixedWidthParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CLIEOP03 file (Dutch batches of payments and direct debits, records of 50 characters): file
 * header 0001, per batch a header 0010, fixed descriptions 0020, the principal 0030, per transaction 0100
 * with its names 0110/0170, places 0113/0173, payment reference 0150 and descriptions 0160, the batch
 * trailer 9990 whose totals are checked, and the file trailer 9999. The batches go to the handler once
 * the whole file has been read.
 */
public class ClieopParser extends FixedWidthParser {

	/** The transaction group of batches of direct debits (the other group, 00, is payments) */
	public static final String DIRECT_DEBITS = "10";

	private final ClieopParserEventHandlerAdapter handler;

	public ClieopParser(final File file, final ClieopParserEventHandlerAdapter handler) throws FileNotFoundException {
		super(file);
		this.handler = handler;
	}

	public ClieopParser(final Reader reader, final ClieopParserEventHandlerAdapter handler) {
		super(reader);
		this.handler = handler;
	}

	@Override
	public void parse() throws IOException {
		final List<Batch> batches = new ArrayList<>();
		final List<String> records = readRecords(50);
		expect(records.get(0), 1, "0001A");
		expect(records.get(0), 12, "CLIEOP03");
		forEach(records, (record, last) -> {
			final String code = record.substring(0, 4);
			final Batch batch = batches.isEmpty() ? null : batches.get(batches.size() - 1);
			final Transaction tx = null == batch || batch.transactions.isEmpty() ? null
					: batch.transactions.get(batch.transactions.size() - 1);
			if (last != code.equals("9999") || (null == batch || null != batch.total) != code.matches("0001|0010|9999")) {
				throw new IllegalArgumentException("record " + code + " out of place");
			}
			switch (code) {
				case "0001", "9999" -> expect(record, 5, "A");
				case "0010" -> batches.add(new Batch(text(record, 6, 7), text(record, 8, 17), text(record, 22, 24)));
				case "0020" -> batch.fixedDescription.add(text(record, 6, 37));
				case "0030" -> {
					batch.date = date(record, 7, "ddMMuu");
					batch.principal = text(record, 13, 47);
				}
				case "0100" -> batch.transactions.add(new Transaction(text(record, 6, 9), amount(record, 10, 21, 2),
						text(record, 22, 31), text(record, 32, 41)));
				case "0110", "0170" -> tx(tx, code).name = text(record, 6, 40);
				case "0113", "0173" -> tx(tx, code).city = text(record, 6, 40);
				case "0150" -> tx(tx, code).reference = text(record, 6, 21);
				case "0160" -> tx(tx, code).description.add(text(record, 6, 37));
				case "9990" -> {
					batch.total = amount(record, 6, 23, 2);
					final BigDecimal sum = batch.transactions.stream().map(t -> t.amount).reduce(BigDecimal.ZERO, BigDecimal::add);
					if (number(record, 34, 40) != batch.transactions.size() || sum.compareTo(batch.total) != 0) {
						throw new IllegalArgumentException("the batch totals do not match its transactions");
					}
				}
				default -> throw new IllegalArgumentException("unknown record " + code);
			}
		});
		batches.forEach(handler::batch);
	}

	private static Transaction tx(final Transaction tx, final String code) {
		if (null == tx) {
			throw new IllegalArgumentException("record " + code + " before a transaction");
		}
		return tx;
	}

	/** A batch of a CLIEOP03 file */
	public static class Batch {
		public final String group;
		public final String account;
		public final String currency;
		public final List<String> fixedDescription = new ArrayList<>();
		public final List<Transaction> transactions = new ArrayList<>();
		/** The desired processing date, null for at once */
		public LocalDate date;
		public String principal;
		BigDecimal total;

		Batch(final String group, final String account, final String currency) {
			this.group = group;
			this.account = account;
			this.currency = currency;
		}
	}

	/** A transaction of a CLIEOP03 batch; name and place are the payer's (direct debits) or payee's */
	public static class Transaction {
		public final String type;
		public final BigDecimal amount;
		public final String payerAccount;
		public final String payeeAccount;
		public final List<String> description = new ArrayList<>();
		public String name;
		public String city;
		public String reference;

		Transaction(final String type, final BigDecimal amount, final String payerAccount, final String payeeAccount) {
			this.type = type;
			this.amount = amount;
			this.payerAccount = payerAccount;
			this.payeeAccount = payeeAccount;
		}
	}
}
