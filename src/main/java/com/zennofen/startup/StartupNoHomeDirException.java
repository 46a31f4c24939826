package com.zennofen.startup;

/**
 * The user's home directory, in which the data directory lies, does not exist.
 */
public class StartupNoHomeDirException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String path;

	public StartupNoHomeDirException(final String path) {
		super("Home directory not found: " + path);
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The status the program exits with */
	public int getExitCode() {
		return 2;
	}
}
