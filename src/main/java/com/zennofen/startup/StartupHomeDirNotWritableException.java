package com.zennofen.startup;

/**
 * The directory in which the data directory lies cannot be written.
 */
public class StartupHomeDirNotWritableException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String path;

	public StartupHomeDirNotWritableException(final String path) {
		super("Directory not writable: " + path);
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The status the program exits with */
	public int getExitCode() {
		return 3;
	}
}
