package com.zennofen.exporter;

import com.zennofen.domain.ImportProfile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Writes objects to the first sheet of an Excel workbook (.xlsx where the file is named so, else .xls), amounts as
 * number cells and the other values as text; see {@link Exporter}.
 */
public class ExcelExporter<T> extends Exporter<T> {

	private ExcelExporter(final File file, final ImportProfile profile) {
		super(file, profile);
	}

	public static <T> ExcelExporter<T> getInstance(final File file, final ImportProfile profile, final Class<T> type) {
		return new ExcelExporter<>(file, profile);
	}

	@Override
	protected void write(final List<String> header, final List<List<Object>> rows) throws IOException {
		try (Workbook workbook = WorkbookFactory.create(file.getName().endsWith(".xlsx"));
				OutputStream out = Files.newOutputStream(file.toPath())) {
			final Sheet sheet = workbook.createSheet();
			for (int r = 0; r <= rows.size(); r++) {
				final Row row = sheet.createRow(r);
				final List<?> cells = 0 == r ? header : rows.get(r - 1);
				for (int c = 0; c < cells.size(); c++) {
					if (cells.get(c) instanceof BigDecimal amount) {
						row.createCell(c).setCellValue(amount.doubleValue());
					} else {
						row.createCell(c).setCellValue((String) cells.get(c));
					}
				}
			}
			workbook.write(out);
		}
	}
}
