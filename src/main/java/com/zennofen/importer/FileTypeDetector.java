package com.zennofen.importer;

/**
 * Recognises CSV files of a fixed layout, which are imported without an import profile, by their
 * header row.
 */
public interface FileTypeDetector {

	/** @return the type of a CSV file with this header row, or null for a CSV file read with an import profile */
	ImportFileType getFileTypeForHeader(String[] header);

	/** Knows no fixed layouts: every CSV file is read with an import profile */
	class None implements FileTypeDetector {
		@Override
		public ImportFileType getFileTypeForHeader(final String[] header) {
			return null;
		}
	}
}
