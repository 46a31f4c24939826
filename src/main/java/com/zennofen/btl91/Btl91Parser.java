/*
 * Reads the lines of a BTL91 file into a Btl91Batch in one pass and then checks the amounts. Each
 * line is padded to 192 characters, checked for its place, and dispatched by its two-character
 * type: a record 21 adds an order, and 22 to 24 fill in the payment of the last order added.
 * Records 31 collect a total per currency and a count of orders, which the trailer 41 and the pass
 * after the loop compare with the orders read. Any failure ends the read with a ParseException.
 */
package com.zennofen.btl91;

import static com.zennofen.importer.FixedWidthParser.amount;
import static com.zennofen.importer.FixedWidthParser.date;
import static com.zennofen.importer.FixedWidthParser.dutchBic;
import static com.zennofen.importer.FixedWidthParser.dutchIban;
import static com.zennofen.importer.FixedWidthParser.join;
import static com.zennofen.importer.FixedWidthParser.number;
import static com.zennofen.importer.FixedWidthParser.text;

import com.zennofen.domain.CountryCode;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.validation.IbanValidator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.DateTimeException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a BTL91 file (Dutch payments abroad, records of 192 characters): the header 11 with the
 * principal, per order the records 21 (amount, currency, principal's account, date, costs), 22
 * (beneficiary), 23 (beneficiary's bank) and 24 (description), a total record 31 per currency and the
 * trailer 41, whose totals are checked.
 */
public class Btl91Parser {

	/**
	 * @return the orders of the file, each in its currency
	 * @throws ParseException if the file is damaged; its offset is the number of the line
	 */
	public Btl91Batch parse(final List<String> lines) throws ParseException {
		// Totals of the records 31 keyed by currency code; counts[0] sums their order counts and
		// counts[1] is the order count of the trailer. An empty list never enters the loop and
		// gives a batch with no orders.
		final Btl91Batch batch = new Btl91Batch();
		final Map<String, BigDecimal> totals = new HashMap<>();
		final int[] counts = new int[2];
		for (int i = 0; i < lines.size(); i++) {
			// Padding lets short lines be cut into fields without running off the end; a line
			// longer than 192 stays longer and is rejected just below.
			final String record = StringUtils.rightPad(lines.get(i), 192);
			final String type = record.substring(0, 2);
			try {
				// Record 11 must be the first line and only the first, and 41 the last and only
				// the last. For example, an 11 on the second line fails because (1 == 0) is false
				// while "11".equals(type) is true.
				if (record.length() > 192 || (0 == i) != "11".equals(type) || (lines.size() - 1 == i) != "41".equals(type)) {
					throw new IllegalArgumentException("record " + type + " out of place");
				}
				final List<Btl91Batch.Order> orders = batch.getOrders();
				// The payment of the order most recently started by a 21, or null before the first
				// 21.
				final CreditTransferInitiation cti = orders.isEmpty() ? null : orders.get(orders.size() - 1).payment();
				// Records 22 to 24 must carry at 3-6 the number of the current order, which equals
				// the count of orders read so far.
				if (type.matches("2[2-4]") && (null == cti || number(record, 3, 6) != orders.size())) {
					throw new IllegalArgumentException("record " + type + " of no order");
				}
				switch (type) {
					case "11" -> batch.setPrincipal(text(record, 21, 55), text(record, 56, 90), text(record, 91, 125));
					case "21" -> {
						// After two orders, the next 21 must carry 3.
						if (number(record, 3, 6) != orders.size() + 1) {
							throw new IllegalArgumentException("order " + text(record, 3, 6) + " out of sequence");
						}
						final CreditTransferInitiation order = new CreditTransferInitiation();
						order.setDbtrAcct_Id_IBAN(dutchIban(text(record, 10, 19)));
						// The BIC is derived from the IBAN just built from the account at 10-19,
						// so the IBAN must be set first.
						order.setDbtrAgt_FinInstnId_BIC(dutchBic(order.getDbtrAcct_Id_IBAN()));
						order.setInstdAmt(amount(record, 23, 37, 3));
						order.setReqdExctnDt(date(record, 38, "uuuuMMdd"));
						final boolean principalDomestic = !"3".equals(text(record, 46, 46));
						final boolean principalForeign = !"3".equals(text(record, 47, 47));
						// Both flags say principal, giving DEBT; neither says principal, giving
						// CRED; mixed flags give SHAR. For example, "1" at 46 and "3" at 47 give
						// true and false, so SHAR.
						order.setChrgBr(principalDomestic == principalForeign ? principalDomestic ? "DEBT" : "CRED" : "SHAR");
						// The payment currency at 20-22 and the account currency at 7-9 are kept
						// beside the payment, because Btl91Batch filters and sets currencies only
						// later.
						batch.getOrders().add(new Btl91Batch.Order(text(record, 20, 22), text(record, 7, 9), order));
					}
					case "22" -> {
						final String account = text(record, 7, 40);
						// An account that passes IBAN validation fills the IBAN field; anything
						// else is kept as another identifier.
						if (IbanValidator.isValid(account)) {
							cti.setCdtrAcct_Id_IBAN(account);
						} else {
							cti.setCdtrAcct_Id_Othr_Id(account);
						}
						cti.setCdtr_Nm(text(record, 41, 75));
						cti.setCdtr_PstlAdr_AdrLine1(text(record, 76, 110));
						cti.setCdtr_PstlAdr_AdrLine2(text(record, 111, 145));
						cti.setCdtr_PstlAdr_Ctry(country(text(record, 146, 147)));
					}
					case "23" -> {
						cti.setCdtrAgt_FinInstnId_BIC(text(record, 7, 17));
						cti.setCdtrAgt_FinInstnId_Nm(text(record, 18, 52));
						cti.setCdtrAgt_FinInstnId_PstlAdr_AdrLine1(text(record, 53, 87));
						cti.setCdtrAgt_FinInstnId_PstlAdr_AdrLine2(text(record, 88, 122));
						cti.setCdtrAgt_FinInstnId_PstlAdr_Ctry(country(text(record, 123, 124)));
					}
					case "24" -> cti.setRmtInf_Ustrd(join(text(record, 7, 41), text(record, 42, 76), text(record, 77, 111),
							text(record, 112, 146)));
					case "31" -> {
						totals.put(text(record, 3, 5), amount(record, 6, 20, 3));
						counts[0] += (int) number(record, 21, 24);
					}
					case "41" -> {
						counts[1] = (int) number(record, 9, 12);
						// Positions 3-8 must equal the number of lines in the file, and both the
						// summed 31 counts and the trailer's count must equal the orders read.
						if (number(record, 3, 8) != lines.size() || counts[0] != orders.size() || counts[1] != orders.size()) {
							throw new IllegalArgumentException("the counts of the trailer do not match the file");
						}
					}
					default -> throw new IllegalArgumentException("unknown record " + type);
				}
			} catch (IllegalArgumentException | DateTimeException e) {
				// The offset is the 1-based line number. NumberFormatException is an
				// IllegalArgumentException, so bad numbers land here too.
				final ParseException damaged = new ParseException("Line " + (i + 1) + ": " + e.getMessage(), i + 1);
				damaged.initCause(e);
				throw damaged;
			}
		}
		// Each order's amount is subtracted from the total of its currency. An order in a currency
		// with no record 31 leaves its negated amount, and a 31 with no orders leaves its total.
		// For example, a USD total of 150 with USD orders of 100 and 50 gives 0.
		for (final Btl91Batch.Order order : batch.getOrders()) {
			totals.merge(order.currency(), order.payment().getInstdAmt().negate(), BigDecimal::add);
		}
		if (totals.values().stream().anyMatch(sum -> sum.signum() != 0)) {
			throw new ParseException("The totals per currency do not match the orders", lines.size());
		}
		return batch;
	}

	/**
	 * Matches the exact enum name, so an unknown or blank code gives null.
	 */
	private static CountryCode country(final String code) {
		return EnumSet.allOf(CountryCode.class).stream().filter(c -> c.name().equals(code)).findFirst().orElse(null);
	}
}
