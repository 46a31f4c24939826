/*
 * Guice module that makes the already opened DerbyDatabase injectable.
 */
package com.zennofen.database;

import com.google.inject.AbstractModule;

/**
 * Binds the database that the program opened.
 */
public class DatabaseModule extends AbstractModule {

	private final DerbyDatabase database;

	public DatabaseModule(final DerbyDatabase database) {
		this.database = database;
	}

	@Override
	protected void configure() {
		// A toInstance binding hands this same object to every injection point instead of letting
		// Guice construct a new database.
		bind(DerbyDatabase.class).toInstance(database);
	}
}
