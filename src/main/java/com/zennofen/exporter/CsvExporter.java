package com.zennofen.exporter;

import au.com.bytecode.opencsv.CSVWriter;

import com.zennofen.domain.ImportProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes objects to a UTF-8 CSV file with the field separator of an export profile (a comma where it has none);
 * see {@link Exporter}.
 */
public class CsvExporter<T> extends Exporter<T> {

	private CsvExporter(final File file, final ImportProfile profile) {
		super(file, profile);
	}

	public static <T> CsvExporter<T> getInstance(final File file, final ImportProfile profile, final Class<T> type) {
		return new CsvExporter<>(file, profile);
	}

	@Override
	protected void write(final List<String> header, final List<List<Object>> rows) throws IOException {
		final char separator = StringUtils.isEmpty(profile.getSeparator()) ? ',' : profile.getSeparator().charAt(0);
		try (CSVWriter writer = new CSVWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8),
				separator)) {
			writer.writeNext(header.toArray(String[]::new));
			for (final List<Object> row : rows) {
				writer.writeNext(row.stream().map(this::text).toArray(String[]::new));
			}
		}
	}
}
