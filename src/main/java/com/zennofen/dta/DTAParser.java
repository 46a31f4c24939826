package com.zennofen.dta;

import com.zennofen.importer.FixedWidthParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a German DTAUS file (Datenträgeraustausch, in euro): the header record A (128 characters), per
 * payment a record C of 187 characters plus 29 per extension part, laid out in blocks of 128 characters,
 * and the trailer E, whose count and control sums are checked. Line breaks between blocks are ignored.
 * The header and payments go to the handler once the whole file has been read.
 */
public class DTAParser extends FixedWidthParser {

	private final DTAParserEventHandlerAdapter handler;

	public DTAParser(final File file, final DTAParserEventHandlerAdapter handler) throws FileNotFoundException {
		super(file);
		this.handler = handler;
	}

	@Override
	public void parse() throws IOException {
		final String text = readAll().replaceAll("[\r\n]", "");
		final List<String> records = new ArrayList<>();
		for (int pos = 0; pos < text.length() && !text.substring(pos).isBlank(); ) {
			final boolean c = pos + 5 <= text.length() && 'C' == text.charAt(pos + 4);
			final int length = pos + 5 <= text.length() && text.substring(pos, pos + 4).matches("[0-9]{4}")
					? Integer.parseInt(text.substring(pos, pos + 4)) : 0;
			final int size = c ? 256 + 128 * (((length - 187) / 29 + 1) / 4) : 128;
			if ((c ? length < 187 || (length - 187) % 29 != 0 : length != 128) || pos + size > text.length()) {
				throw new IllegalArgumentException("Record " + (records.size() + 1) + " is incomplete");
			}
			records.add(text.substring(pos, pos + size));
			pos += size;
		}
		if (records.size() < 2) {
			throw new IllegalArgumentException("The file has no trailer");
		}
		final Header header = new Header();
		final List<Transaction> transactions = new ArrayList<>();
		final long[] sums = new long[4];
		forEach(records, (record, last) -> {
			final char type = record.charAt(4);
			if (type != (records.get(0) == record ? 'A' : last ? 'E' : 'C')) {
				throw new IllegalArgumentException("record " + type + " out of place");
			}
			if ('A' == type) {
				header.type = text(record, 6, 7);
				header.bankCode = text(record, 8, 15);
				header.name = text(record, 24, 50);
				header.date = date(record, 51, "ddMMuu");
				header.account = text(record, 61, 70);
				header.reference = text(record, 71, 80);
				header.executionDate = date(record, 96, "ddMMuuuu");
				expect(record, 128, "1");
			} else if ('C' == type) {
				final Transaction tx = new Transaction(record);
				transactions.add(tx);
				sums[0] += Long.parseLong(tx.account);
				sums[1] += Long.parseLong(tx.bankCode);
				sums[2] += number(record, 80, 90);
			} else if (number(record, 11, 17) != transactions.size() || number(record, 31, 47) != sums[0]
					|| number(record, 48, 64) != sums[1] || number(record, 65, 77) != sums[2]) {
				throw new IllegalArgumentException("the control sums do not match the payments");
			}
		});
		handler.handle(header, transactions);
	}

	/** The header record A */
	public static class Header {
		/** GK, GB (credit transfers) or LK, LB (direct debits) */
		public String type;
		public String bankCode;
		public String name;
		public String account;
		public String reference;
		public LocalDate date;
		/** The execution date, null where the file gives none */
		public LocalDate executionDate;
	}

	/** A payment record C: the payee's (credit transfers) or payer's (direct debits) account and name */
	public static class Transaction {
		public final String bankCode;
		public final String account;
		public final String textKey;
		public final BigDecimal amount;
		public final String senderBankCode;
		public final String senderAccount;
		public final String name;
		public final String senderName;
		public final String purpose;

		Transaction(final String record) {
			bankCode = String.valueOf(number(record, 14, 21));
			account = String.format("%010d", number(record, 22, 31));
			textKey = record.substring(44, 49);
			senderBankCode = String.valueOf(number(record, 62, 69));
			senderAccount = String.format("%010d", number(record, 70, 79));
			amount = amount(record, 80, 90, 2);
			expect(record, 183, "1");
			final List<List<String>> texts = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
			texts.get(0).add(text(record, 94, 120));
			texts.get(1).add(text(record, 156, 182));
			texts.get(2).add(text(record, 129, 155));
			final long parts = number(record, 186, 187);
			for (int i = 0; i < parts; i++) {
				final int pos = i < 2 ? 188 + 29 * i : 257 + 128 * ((i - 2) / 4) + 29 * ((i - 2) % 4);
				final int kind = (int) number(record, pos, pos + 1);
				if (kind < 1 || kind > 3) {
					throw new IllegalArgumentException("unknown extension part " + kind);
				}
				texts.get(kind - 1).add(text(record, pos + 2, pos + 28));
			}
			name = join(texts.get(0));
			purpose = join(texts.get(1));
			senderName = join(texts.get(2));
		}
	}
}
