package com.zennofen.sepa;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes credit transfers as a BTL91 file, the Dutch banks' format for payments abroad: records of 192
 * characters (upper case letters, digits, space and ./-), each ended by CR LF. A header record (11) with the
 * ordering customer and the file's batch number of the day; per order a payment record in four parts (21 amount
 * and date, 22 beneficiary, 23 beneficiary's bank, 24 description); a total record (31) per currency; a closing
 * record (41) with the numbers of records and orders. Amounts have three implied decimals, dates are YYYYMMDD.
 */
public final class Btl91Exporter {

	private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;

	private Btl91Exporter() {
	}

	/**
	 * @param batchNumber the number of the file among those exported on the day
	 * @param day         the day the file is made
	 */
	public static byte[] export(final CreditTransferBatch batch, final List<CreditTransferInitiation> entries,
			final int batchNumber, final LocalDate day) {
		final StringBuilder out = new StringBuilder();
		record(out, "11", text(batch.getAgt_FinInstnId_BIC(), 4), "X01", day.format(DATE), number(batchNumber, 3),
				text(batch.getNm(), 35), text(batch.getPstlAdr_AdrLine1(), 35), text(batch.getPstlAdr_AdrLine2(), 35),
				text(countryName(Objects.toString(batch.getPstlAdr_Ctry(), "")), 35), number(0, 12));
		final Map<String, List<CreditTransferInitiation>> byCurrency = new TreeMap<>();
		int n = 0;
		for (final CreditTransferInitiation e : entries) {
			final String order = number(++n, 4), currency = currency(e.getInstdAmt_Ccy());
			final String iban = StringUtils.trimToEmpty(e.getCdtrAcct_Id_IBAN());
			final String country = null != e.getCdtr_PstlAdr_Ctry() ? e.getCdtr_PstlAdr_Ctry().name()
					: StringUtils.left(iban, 2);
			final String bankCountry = Objects.toString(e.getCdtrAgt_FinInstnId_PstlAdr_Ctry(), "");
			final String rmtInf = StringUtils.defaultIfBlank(e.getRmtInf_Ustrd(), e.getRmtInf_Strd_CdtrRefInf_Ref());
			byCurrency.computeIfAbsent(currency, c -> new ArrayList<>()).add(e);
			record(out, "21", order, currency(batch.getAcct_Ccy()),
					number(StringUtils.right(batch.getAcct_Id_IBAN(), 10), 10), currency,
					amount(SepaExporter.amount(e)),
					null == e.getReqdExctnDt() ? number(0, 8) : e.getReqdExctnDt().format(DATE),
					"CRED".equals(e.getChrgBr()) ? "2" : "1", "DEBT".equals(e.getChrgBr()) ? "1" : "3", "00");
			record(out, "22", order, text(iban.isEmpty() ? e.getCdtrAcct_Id_Othr_Id() : iban, 34),
					text(e.getCdtr_Nm(), 35), text(e.getCdtr_PstlAdr_AdrLine1(), 35),
					text(e.getCdtr_PstlAdr_AdrLine2(), 35), text(country, 2), text(countryName(country), 35));
			record(out, "23", order, text(e.getCdtrAgt_FinInstnId_BIC(), 11), text(e.getCdtrAgt_FinInstnId_Nm(), 35),
					text(e.getCdtrAgt_FinInstnId_PstlAdr_AdrLine1(), 35),
					text(e.getCdtrAgt_FinInstnId_PstlAdr_AdrLine2(), 35),
					text(bankCountry, 2), text(countryName(bankCountry), 35));
			record(out, "24", order, text(rmtInf, 140));
		}
		byCurrency.forEach((currency, orders) -> record(out, "31", currency, amount(SepaExporter.sum(orders)),
				number(orders.size(), 4)));
		record(out, "41", number(2 + 4 * n + byCurrency.size(), 6), number(n, 4), number(0, 24));
		return out.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static void record(final StringBuilder out, final String... fields) {
		out.append(StringUtils.rightPad(String.join("", fields), 192)).append("\r\n");
	}

	/** The text in the characters of the format, cut or filled with spaces to the length */
	private static String text(final String value, final int length) {
		final String text = StringUtils.stripAccents(StringUtils.defaultString(value)).toUpperCase(Locale.ROOT)
				.replaceAll("[^0-9A-Z./\\- ]", "");
		return StringUtils.rightPad(StringUtils.left(text, length), length);
	}

	/** The digits of the value, the last ones where too many, filled with zeros in front */
	private static String number(final Object value, final int length) {
		final String digits = Objects.toString(value, "").replaceAll("\\D", "");
		return StringUtils.leftPad(StringUtils.right(digits, length), length, '0');
	}

	private static String amount(final BigDecimal amount) {
		return number(amount.movePointRight(3).toBigInteger(), 15);
	}

	private static String currency(final Currency currency) {
		return Objects.requireNonNullElse(currency, Currency.EUR).name();
	}

	private static String countryName(final String code) {
		return code.isEmpty() ? "" : new Locale("", code).getDisplayCountry(new Locale("nl"));
	}
}
