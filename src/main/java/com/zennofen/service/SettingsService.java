package com.zennofen.service;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * Where exported batches are saved, as the system properties {@value #SDD}.dir and {@value #SCT}.dir set
 * it (-D at the start); {@value #SDD}.locked and {@value #SCT}.locked set to true keep the user from saving
 * elsewhere.
 */
public class SettingsService {

	public static final String SDD = "com.zennofen.export.sdd";

	public static final String SCT = "com.zennofen.export.sct";

	/** The folder for direct debit files; null where none is set */
	public Path getSddExportDirectory() {
		return directory(SDD);
	}

	public boolean getSddExportDirectoryLocked() {
		return Boolean.getBoolean(SDD + ".locked");
	}

	/** The folder for credit transfer files; null where none is set */
	public Path getSctExportDirectory() {
		return directory(SCT);
	}

	public boolean getSctExportDirectoryLocked() {
		return Boolean.getBoolean(SCT + ".locked");
	}

	private static Path directory(final String key) {
		final String directory = System.getProperty(key + ".dir");
		return StringUtils.isBlank(directory) ? null : Paths.get(directory);
	}
}
