package com.zennofen.importer;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The file type detector of the address book: recognises the address book exported from Mijn ING
 * Zakelijk by its columns {@link #ING_ADDRESS_BOOK_COLUMNS} (case and spaces aside).
 */
public class PeerBankAccountFileTypeDetector implements FileTypeDetector {

	/** The columns that the address book of Mijn ING Zakelijk has */
	public static final Set<String> ING_ADDRESS_BOOK_COLUMNS = Set.of("Naam", "IBAN", "Machtigingskenmerk");

	@Override
	public ImportFileType getFileTypeForHeader(final String[] header) {
		if (null == header) {
			return null;
		}
		final Set<String> columns = Arrays.stream(header).map(PeerBankAccountFileTypeDetector::key).collect(Collectors.toSet());
		return ING_ADDRESS_BOOK_COLUMNS.stream().map(PeerBankAccountFileTypeDetector::key).allMatch(columns::contains)
				? ImportFileType.ING_ADDRESS_BOOK : null;
	}

	private static String key(final String column) {
		return StringUtils.deleteWhitespace(StringUtils.removeStart(StringUtils.defaultString(column), "\uFEFF")).toLowerCase();
	}
}
