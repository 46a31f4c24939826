package com.zennofen.mt940;

import com.zennofen.domain.BankStatementEntry;
import com.zennofen.domain.BankStatementEntryType;
import com.zennofen.validation.IbanValidator;

import java.io.IOException;
import java.io.LineNumberReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads SWIFT MT940 customer statements into bank statement entries: each statement line (:61:) with its
 * information to the account owner (:86:), structured with the SEPA code words of the Dutch banks
 * (/EREF/, /PREF/, /MARF/, /CSID/, /CNTP/, /REMI/, /RTRN/ ...) or with the German subfields (?20 ... ?32
 * holding EREF+, MREF+, CRED+, SVWZ+ ...), or unstructured. A file without statements, a statement line
 * that breaks the format, or a statement whose lines do not take its opening balance (:60F:/:60M:) to its
 * closing balance (:62F:/:62M:) is damaged: nothing of it is read.
 */
public class MT940Parser {

	/**
	 * Two digits and an optional letter: ":60F:C230101EUR100,00" gives tag 60F and value
	 * C230101EUR100,00.
	 */
	private static final Pattern TAG = Pattern.compile("^:(\\d{2}[A-Z]?):(.*)");
	/** Value date, entry date, mark (C, D, RC, RD), funds code, amount, type, reference, bank reference, details */
	private static final Pattern LINE = Pattern.compile(
			"(\\d{6})(\\d{4})?(R?[CD])[A-Z]?(\\d{1,12},\\d{0,2})([NSF][A-Z0-9]{3})([^\\n]*?)(?://([^\\n]*))?(?:\\n(.*))?",
			Pattern.DOTALL);
	/**
	 * Two-digit years are read as 2000 to 2099.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyMMdd");
	/**
	 * "C230101EUR1234,56" is a credit balance of 1234.56 EUR; D makes the amount negative.
	 */
	private static final Pattern BALANCE = Pattern.compile("([CD])(\\d{6})([A-Z]{3})(\\d{1,12},\\d{0,2})");
	private static final Pattern CODE_WORD = Pattern.compile("/(EREF|PREF|MARF|CSID|CNTP|REMI|RTRN|ORDP|BENM|NAME|ID|ADDR"
			+ "|ULTC|ULTD|ULTB|PURP|ISDT|IREF|TRCD|SVCL|CAAC|RTYP|COAM|OCMT|EXCH|CHGS|BUSP)/");
	private static final Pattern SEPA_KEY = Pattern.compile("(EREF|KREF|MREF|CRED|DEBT|SVWZ|ABWA|ABWE)\\+");

	private LineNumberReader reader;
	private String stmtId;
	/**
	 * Filled only when the whole file was read without error; each parse adds to it.
	 */
	private final List<BankStatementEntry> entries = new ArrayList<>();

	public void setReader(final LineNumberReader reader) {
		this.reader = reader;
	}

	/** The name of the statement file, to which the statement number is added as statement identification */
	public void setStmtId(final String stmtId) {
		this.stmtId = stmtId;
	}

	public void parse() throws IOException {
		final List<BankStatementEntry> read = new ArrayList<>();
		int statements = 0;
		// Null outside a statement: lines before the first :20: or after an end mark are skipped.
		List<String[]> fields = null;
		String line;
		while (null != (line = reader.readLine())) {
			final Matcher tag = TAG.matcher(line);
			if (tag.matches()) {
				if (tag.group(1).equals("20")) {
					// A :20: closes the statement before it.
					statements += statement(fields, read);
					fields = new ArrayList<>();
				}
				if (null != fields) {
					fields.add(new String[] { tag.group(1), tag.group(2) });
				}
			} else if (line.trim().equals("-") || line.startsWith("-}")) {
				statements += statement(fields, read);
				fields = null;
			} else if (null != fields && !fields.isEmpty()) {
				final String[] last = fields.get(fields.size() - 1);
				// Continuation lines join the last field after a line break, which LINE needs to
				// tell the details from the reference.
				last[1] += "\n" + line;
			}
		}
		// A last statement without an end mark still counts.
		statements += statement(fields, read);
		if (0 == statements) {
			throw new IOException("No MT940 statement in " + stmtId);
		}
		// Reached only when every statement added up, so a damaged file adds nothing.
		entries.addAll(read);
	}

	/** Reads the statement made of the fields into the entries read; the number of statements read (0 or 1) */
	private int statement(final List<String[]> fields, final List<BankStatementEntry> read) throws IOException {
		if (null == fields) {
			return 0;
		}
		String account = null;
		String number = null;
		BigDecimal opening = null;
		BigDecimal closing = null;
		BigDecimal sum = BigDecimal.ZERO;
		String currency = null;
		final List<BankStatementEntry> lines = new ArrayList<>();
		String previous = null;
		for (final String[] field : fields) {
			final String value = field[1].trim();
			switch (field[0]) {
			// The later of the two wins; in MT940 :28C: comes after :20:.
			case "20", "28C" -> number = value;
			case "25" -> account = account(value);
			case "60F", "60M" -> {
				final Matcher m = matcher(BALANCE, value);
				opening = amount(m.group(1), m.group(4));
				currency = m.group(3);
			}
			case "62F", "62M" -> {
				final Matcher m = matcher(BALANCE, value);
				closing = amount(m.group(1), m.group(4));
			}
			case "61" -> {
				// "2301020102D12,50NTRFNONREF//B123" is value date 230102, entry date 0102, debit
				// 12.50, type NTRF, reference NONREF, bank reference B123.
				final BankStatementEntry entry = line(matcher(LINE, field[1]));
				// Reversals count on their booking side. Opening C100,00 with lines D12,50 and
				// C2,50 needs closing C90,00.
				sum = sum.add("DBIT".equals(entry.getCdtDbtInd()) ? entry.getAmt().negate() : entry.getAmt());
				lines.add(entry);
			}
			case "86" -> {
				// An :86: is read only right after its :61:.
				if ("61".equals(previous)) {
					information(lines.get(lines.size() - 1), field[1]);
				}
			}
			default -> {
				// balances available (:64:, :65:) and related reference (:21:) are not read
			}
			}
			previous = field[0];
		}
		// compareTo ignores scale, so 90,0 and 90,00 agree.
		if (null == account || null == opening || null == closing || opening.add(sum).compareTo(closing) != 0) {
			throw new IOException("MT940 statement " + number + " is incomplete or does not add up to its closing balance");
		}
		for (final BankStatementEntry entry : lines) {
			// File "x.sta" with number 12 gives "x.sta/12", cut to 140 characters.
			entry.setStmtId(StringUtils.left(stmtId + "/" + number, 140));
			entry.setOwnIban(account);
			// The currency is that of the opening balance.
			entry.setAmt_Ccy(currency);
		}
		read.addAll(lines);
		return 1;
	}

	private static Matcher matcher(final Pattern pattern, final String value) throws IOException {
		final Matcher m = pattern.matcher(value.trim());
		if (!m.matches()) {
			throw new IOException("Not an MT940 field: " + value);
		}
		return m;
	}

	/** The IBAN of the account identification, without a currency code appended; else the identification as given */
	private static String account(final String value) {
		final String id = StringUtils.deleteWhitespace(value);
		// An IBAN with a three-letter currency appended loses the suffix only when that makes it a
		// valid IBAN.
		final String cut = id.length() > 3 ? id.substring(0, id.length() - 3) : id;
		return !IbanValidator.isValid(id) && IbanValidator.isValid(cut) ? cut : id;
	}

	private static BigDecimal amount(final String mark, final String amount) {
		// "12," reads as 12.
		final BigDecimal value = new BigDecimal(amount.replace(',', '.'));
		return mark.endsWith("D") ? value.negate() : value;
	}

	private static BankStatementEntry line(final Matcher m) {
		final BankStatementEntry e = new BankStatementEntry();
		final LocalDate valDt = LocalDate.parse(m.group(1), DATE);
		e.setValDt(valDt);
		if (null != m.group(2)) {
			// The entry date (MMDD) takes the value date's year, moved a year when more than six
			// months away: value date 2023-12-30 with entry 0102 gives 2024-01-02.
			LocalDate bookgDt = LocalDate.of(valDt.getYear(), Integer.parseInt(m.group(2).substring(0, 2)),
					Integer.parseInt(m.group(2).substring(2)));
			if (bookgDt.isBefore(valDt.minusMonths(6))) {
				bookgDt = bookgDt.plusYears(1);
			} else if (bookgDt.isAfter(valDt.plusMonths(6))) {
				bookgDt = bookgDt.minusYears(1);
			}
			e.setBookgDt(bookgDt);
		} else {
			e.setBookgDt(valDt);
		}
		// RC reverses a credit (a debit booking), RD a debit (a credit booking)
		e.setCdtDbtInd(m.group(3).equals("C") || m.group(3).equals("RD") ? "CRDT" : "DBIT");
		e.setRvslInd(m.group(3).startsWith("R"));
		e.setAmt(new BigDecimal(m.group(4).replace(',', '.')));
		e.setBkTxCd(m.group(5));
		e.setAcctSvcrRef(StringUtils.trimToNull(m.group(7)));
		// The type follows the end of the type code; references may still turn it into SDD.
		e.setType(m.group(5).endsWith("DDT") ? BankStatementEntryType.SDD
				: m.group(5).endsWith("TRF") ? BankStatementEntryType.SCT : BankStatementEntryType.OTHER);
		return e;
	}

	/** Reads the information to the account owner (:86:) into the entry */
	private static void information(final BankStatementEntry e, final String text) {
		// Line breaks are dropped without a space, because subfields and code words may wrap
		// mid-value.
		final String joined = text.replace("\n", "");
		final Map<String, String> values = new LinkedHashMap<>();
		if (joined.matches("\\d{3}\\?.*")) {
			// "166?00..." appends "+166" to the type code; substring(4) skips the code and its ?.
			e.setBkTxCd(e.getBkTxCd() + "+" + joined.substring(0, 3));
			final StringBuilder purpose = new StringBuilder();
			for (final String subfield : joined.substring(4).split("\\?")) {
				if (subfield.length() >= 2) {
					final int number = Integer.parseInt(subfield.substring(0, 2));
					// ?20 to ?29 and ?60 to ?63 form the purpose text in order; other subfields
					// with a repeated number are concatenated.
					if (number >= 20 && number <= 29 || number >= 60 && number <= 63) {
						purpose.append(subfield.substring(2));
					} else {
						values.merge(subfield.substring(0, 2), subfield.substring(2), String::concat);
					}
				}
			}
			// The purpose's SEPA keys go into the same map; they cannot clash with the two-digit
			// keys.
			split(purpose.toString(), SEPA_KEY, values);
			e.setAddtlNtryInf(values.get("00"));
			e.setRltdAgt_FinInstnId_BIC(values.get("30"));
			e.setRltdPtyAcct_Id_IBAN(values.get("31"));
			e.setRltdPty_Nm(StringUtils.trimToNull(values.getOrDefault("32", "") + values.getOrDefault("33", "")));
			// Without any SEPA key the whole purpose text is the remittance.
			references(e, values.get("EREF"), values.get("MREF"), values.get("CRED"),
					SEPA_KEY.matcher(purpose).find() ? values.get("SVWZ") : StringUtils.trimToNull(purpose.toString()));
		} else if (joined.startsWith("/")) {
			split(joined, CODE_WORD, values);
			// CNTP holds account/BIC/name/...; the -1 limit keeps empty parts so the positions
			// stay fixed.
			final String[] cntp = values.getOrDefault("CNTP", "").split("/", -1);
			e.setRltdPtyAcct_Id_IBAN(StringUtils.trimToNull(cntp[0]));
			e.setRltdAgt_FinInstnId_BIC(cntp.length > 1 ? StringUtils.trimToNull(cntp[1]) : null);
			// Falls back to /NAME/ when CNTP names no one.
			e.setRltdPty_Nm(cntp.length > 2 && !cntp[2].isBlank() ? cntp[2] : values.get("NAME"));
			e.setPmtInfId(values.get("PREF"));
			// Only the reason code before the first /.
			e.setRtrInf_Rsn_Cd(StringUtils.trimToNull(StringUtils.substringBefore(values.get("RTRN"), "/")));
			final String remi = values.get("REMI");
			// "USTD//text" gives text; otherwise the part after the last / is taken.
			references(e, values.get("EREF"), values.get("MARF"), values.get("CSID"),
					null == remi ? null : remi.startsWith("USTD//") ? remi.substring(6) : StringUtils.substringAfterLast(remi, "/"));
		} else {
			// Unstructured text: line breaks become spaces, cut to 500 characters.
			e.setAddtlNtryInf(StringUtils.left(text.replace("\n", " ").trim(), 500));
		}
	}

	private static void references(final BankStatementEntry e, final String endToEndId, final String mndtId, final String cdtrSchmeId,
			final String remittance) {
		e.setEndToEndId(endToEndId);
		e.setMndtId(mndtId);
		e.setCdtrSchmeId(cdtrSchmeId);
		e.setRmtInf_Ustrd(StringUtils.left(remittance, 500));
		// A mandate or creditor ID marks a direct debit whatever the type code said.
		if (null != mndtId || null != cdtrSchmeId) {
			e.setType(BankStatementEntryType.SDD);
		}
	}

	/** Puts the value after each key found by the pattern (up to the next key, without a closing /) into the map */
	private static void split(final String text, final Pattern keys, final Map<String, String> values) {
		final Matcher m = keys.matcher(text);
		String key = null;
		int start = 0;
		while (m.find()) {
			// Text before the first key has no key and is dropped.
			put(values, key, text.substring(start, m.start()));
			key = m.group(1);
			start = m.end();
		}
		put(values, key, text.substring(start));
	}

	private static void put(final Map<String, String> values, final String key, final String value) {
		// A closing / and surrounding blanks are dropped; empty values are not stored.
		final String trimmed = StringUtils.trimToNull(StringUtils.removeEnd(value, "/"));
		if (null != key && null != trimmed) {
			// The first occurrence of a key wins.
			values.putIfAbsent(key, trimmed);
		}
	}

	/** The entries of the statements read */
	public List<BankStatementEntry> getBankStatementEntries() {
		// The list itself, not a copy.
		return entries;
	}
}
