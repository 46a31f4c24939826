package com.zennofen.importer;

import com.zennofen.domain.ImportProfile;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads objects from a sheet of an Excel workbook (.xls or .xlsx); see {@link TableImporter}. Number
 * cells are read with the profile's decimal separator, date cells in its date format. The workbook is
 * open from the construction until it is read or closed; a second parse (an import retried with new ids) reads
 * the rows read before.
 */
public class ExcelImporter<T> extends TableImporter<T> implements CloseableParser {

	private final String sheetName;
	private Workbook workbook;
	private List<String[]> table;

	/**
	 * @param sheetName the sheet to read; null: the first
	 * @throws InvalidFormatException if the file is no Excel workbook
	 */
	public ExcelImporter(final File file, final ImportProfile profile, final String sheetName, final Class<T> type)
			throws IOException, InvalidFormatException {
		super(profile, type);
		this.sheetName = sheetName;
		final FileMagic magic = FileMagic.valueOf(file);
		if (FileMagic.OOXML != magic && FileMagic.OLE2 != magic) {
			throw new InvalidFormatException(file + " is no Excel workbook");
		}
		workbook = WorkbookFactory.create(file, null, true);
	}

	@Override
	protected List<String[]> readRows() throws IOException {
		if (null != table) {
			return table;
		}
		if (null == workbook) {
			throw new IOException("The workbook is closed");
		}
		try {
			final Sheet sheet = null == sheetName ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
			if (null == sheet) {
				throw new IOException("The workbook has no sheet " + sheetName);
			}
			final List<String[]> rows = new ArrayList<>();
			for (int r = 0; r <= sheet.getLastRowNum(); r++) {
				final Row row = sheet.getRow(r);
				final String[] cells = new String[null == row ? 0 : Math.max(0, row.getLastCellNum())];
				for (int c = 0; c < cells.length; c++) {
					cells[c] = text(row.getCell(c));
				}
				rows.add(cells);
			}
			return table = rows;
		} finally {
			close();
		}
	}

	private String text(final Cell cell) {
		if (null == cell) {
			return null;
		}
		final CellType type = CellType.FORMULA == cell.getCellType() ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return cell.getLocalDateTimeCellValue().toLocalDate().format(profile.dateFormatter());
			}
			return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString().replace(".", decimalSeparator());
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		case STRING:
			return cell.getStringCellValue();
		default:
			return null;
		}
	}

	@Override
	public void close() throws IOException {
		if (null != workbook) {
			workbook.close();
			workbook = null;
		}
	}
}
