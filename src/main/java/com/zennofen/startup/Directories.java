package com.zennofen.startup;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Where ZENNOFEN keeps its data on each platform.
 */
public final class Directories {

	private static final String APP_DIR_NAME = "ZENNOFEN";

	private Directories() {
	}

	/**
	 * @return the user's home directory, which must exist and be writable
	 */
	public static File getHomeDir() throws StartupNoHomeDirException, StartupHomeDirNotWritableException {
		final String home = System.getProperty("user.home");
		if (StringUtils.isBlank(home) || !new File(home).isDirectory()) {
			throw new StartupNoHomeDirException(home);
		}
		final File homeDir = new File(home);
		if (!Files.isWritable(homeDir.toPath())) {
			throw new StartupHomeDirNotWritableException(homeDir.getAbsolutePath());
		}
		return homeDir;
	}

	/**
	 * @return the data directory: %APPDATA%\ZENNOFEN on Windows, ~/Library/Application Support/ZENNOFEN on
	 *         macOS, ~/.zennofen elsewhere
	 */
	public static File getDefaultAppDataDir() throws StartupNoHomeDirException, StartupHomeDirNotWritableException {
		final File homeDir = getHomeDir();
		if (SystemUtils.IS_OS_WINDOWS && StringUtils.isNotBlank(System.getenv("APPDATA"))) {
			return new File(System.getenv("APPDATA"), APP_DIR_NAME);
		}
		if (SystemUtils.IS_OS_MAC) {
			return new File(homeDir, "Library/Application Support/" + APP_DIR_NAME);
		}
		return new File(homeDir, "." + APP_DIR_NAME.toLowerCase());
	}

	/**
	 * @return the directory of the GUI preferences inside the data directory
	 */
	public static File getPreferencesDir(final File appDataDir) {
		return new File(appDataDir, "preferences");
	}
}
