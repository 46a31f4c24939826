package com.zennofen.database;

/**
 * The database has a model version that this program cannot work with.
 */
public class UnsupportedModelVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedModelVersionException(final String message) {
		super(message);
	}
}
