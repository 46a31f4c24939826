package com.zennofen.database;

/**
 * The model version stored in the database does not match the migrations applied to it.
 */
public class InconsistentModelVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InconsistentModelVersionException(final String message) {
		super(message);
	}
}
