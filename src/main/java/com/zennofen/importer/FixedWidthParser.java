package com.zennofen.importer;

import com.zennofen.service.IbanBicConverter;
import com.zennofen.service.IbanBicConverterImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base of the parsers of bank files made of fixed-width records: reads the file's records (one a line, or
 * all in one line) and the fields of a record by the positions that the formats' specifications give
 * (counted from 1). A damaged file is reported as an {@link IllegalArgumentException} naming the record.
 */
public abstract class FixedWidthParser implements CloseableParser {

	private static final IbanBicConverter CONVERTER = new IbanBicConverterImpl();

	private final Reader reader;

	protected FixedWidthParser(final File file) throws FileNotFoundException {
		this(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
	}

	protected FixedWidthParser(final Reader reader) {
		this.reader = reader;
	}

	@Override
	public abstract void parse() throws IOException;

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/** The whole text of the file, which is closed after reading */
	protected String readAll() throws IOException {
		try (reader) {
			return IOUtils.toString(reader);
		}
	}

	/** The records of the given length; a file without line breaks is cut into records */
	protected List<String> readRecords(final int length) throws IOException {
		final List<String> records = new ArrayList<>();
		for (final String line : readAll().split("\r\n|\r|\n")) {
			if (line.length() > length && line.length() % length != 0) {
				throw new IllegalArgumentException("Record " + (records.size() + 1) + " is longer than " + length);
			}
			for (int i = 0; i < line.length() && !line.isBlank(); i += length) {
				records.add(StringUtils.rightPad(line.substring(i, Math.min(line.length(), i + length)), length));
			}
		}
		if (records.isEmpty()) {
			throw new IllegalArgumentException("The file is empty");
		}
		return records;
	}

	/** Hands each record to the handler; a wrong field is reported with the number of its record */
	protected static void forEach(final List<String> records, final RecordHandler handler) throws IOException {
		for (int i = 0; i < records.size(); i++) {
			try {
				handler.handle(records.get(i), i == records.size() - 1);
			} catch (IllegalArgumentException | DateTimeException e) {
				throw new IllegalArgumentException("Record " + (i + 1) + ": " + e.getMessage(), e);
			}
		}
	}

	/** Runs a parser, reporting what it reports as a damaged file */
	public static void run(final CloseableParser parser) throws IOException {
		try {
			parser.parse();
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The trimmed text at the positions from..to, or null where blank */
	public static String text(final String record, final int from, final int to) {
		return StringUtils.trimToNull(record.substring(from - 1, to));
	}

	/** The digits at the positions from..to */
	public static long number(final String record, final int from, final int to) {
		final String digits = record.substring(from - 1, to).trim();
		if (!digits.matches("[0-9]+")) {
			throw new IllegalArgumentException("no number at " + from + "-" + to + ": '" + digits + "'");
		}
		return Long.parseLong(digits);
	}

	/** The amount at the positions from..to, written without a separator and with the given decimals */
	public static BigDecimal amount(final String record, final int from, final int to, final int decimals) {
		return BigDecimal.valueOf(number(record, from, to), decimals);
	}

	/** The date at the position with the pattern (u for the year), or null where blank or zeros */
	public static LocalDate date(final String record, final int from, final String pattern) {
		final String value = record.substring(from - 1, from - 1 + pattern.length());
		return value.isBlank() || value.matches("0+") ? null
				: LocalDate.parse(value, DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT));
	}

	/** Fails unless the record holds the expected text at the position */
	public static void expect(final String record, final int from, final String expected) {
		if (!record.startsWith(expected, from - 1)) {
			throw new IllegalArgumentException("'" + expected + "' expected at " + from);
		}
	}

	/** The IBAN of a Dutch account number (leading zeros aside) where it can be made, else the number */
	public static String dutchIban(final String account) {
		final String number = StringUtils.stripStart(account, "0");
		final String iban = CONVERTER.getIban(number, null);
		return null == iban ? number : iban;
	}

	/** The BIC of a Dutch IBAN, or null */
	public static String dutchBic(final String iban) {
		return CONVERTER.getBic(iban);
	}

	/** The non-blank texts joined with blanks, or null */
	public static String join(final List<String> texts) {
		return StringUtils.trimToNull(StringUtils.join(texts.stream().filter(StringUtils::isNotBlank).toList(), ' '));
	}

	/** The non-blank texts joined with blanks, or null */
	public static String join(final String... texts) {
		return join(Arrays.asList(texts));
	}

	/** Handles one record */
	@FunctionalInterface
	protected interface RecordHandler {
		void handle(String record, boolean last) throws IOException;
	}
}
