package com.zennofen.importer;

import au.com.bytecode.opencsv.CSVParser;
import au.com.bytecode.opencsv.CSVReader;

import com.zennofen.domain.ImportProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads objects from a CSV file with the field separator of an import profile (a comma where it has
 * none); see {@link TableImporter}.
 */
public class CsvImporter<T> extends TableImporter<T> {

	private final File file;

	public CsvImporter(final File file, final ImportProfile profile, final Class<T> type) {
		super(profile, type);
		this.file = file;
	}

	@Override
	protected List<String[]> readRows() throws IOException {
		final char separator = StringUtils.isEmpty(profile.getSeparator()) ? ',' : profile.getSeparator().charAt(0);
		try (CSVReader reader = new CSVReader(getReader(file.toURI().toURL(), null), separator, '"', CSVParser.NULL_CHARACTER)) {
			return reader.readAll();
		}
	}

	/**
	 * A reader of the text at the URL, without its byte order mark.
	 *
	 * @param encoding the text's encoding; null: that of its byte order mark, else UTF-8 where the text is
	 *                 valid UTF-8, else Windows-1252
	 */
	public static Reader getReader(final URL url, final String encoding) throws IOException {
		try (InputStream in = url.openStream();
				BOMInputStream bomIn = BOMInputStream.builder().setInputStream(in)
						.setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE).get()) {
			final byte[] bytes = IOUtils.toByteArray(bomIn);
			if (null != encoding || bomIn.hasBOM()) {
				return new StringReader(new String(bytes, null != encoding ? encoding : bomIn.getBOMCharsetName()));
			}
			try {
				return new StringReader(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
			} catch (final CharacterCodingException e) {
				return new StringReader(new String(bytes, Charset.forName("windows-1252")));
			}
		}
	}
}
