/*
 * Exercises the Derby database wrapper against a JUnit temporary directory: creating and migrating
 * a fresh database, refusing a stored model version it cannot handle, and swapping in a restored
 * copy from a staging directory. Each test builds its own wrapper through open(), which points it
 * at db/current below that directory, so tests share no database. execute runs raw SQL over the
 * wrapper's own connection to damage the version table between checks.
 */
package com.zennofen.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.ModelVersionDao;
import com.zennofen.domain.ModelVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DerbyDatabaseTest {

	@TempDir
	Path dataDir;

	/**
	 * A fresh instance per call lets the first test show that the second check's answer does not
	 * come from fields of the first instance.
	 */
	private DerbyDatabase open() {
		DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dataDir.resolve("db/current").toString());
		return db;
	}

	/**
	 * Try-with-resources closes the statement and then the connection, so no connection stays open
	 * across later checks.
	 */
	private void execute(DerbyDatabase db, String sql) throws Exception {
		try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	@Test
	void freshDatabaseIsCreatedMigratedOnceAndOpenedThroughJpa() throws Exception {
		// True means the database was created and migrated by this call; a second wrapper on the
		// same directory then gets false because nothing is left to do.
		assertTrue(open().checkAndMigrateDatabase());
		DerbyDatabase db = open();
		assertFalse(db.checkAndMigrateDatabase());
		db.checkDatabase();

		Injector injector = Guice.createInjector(db.getJpaPersistModule());
		// The Initializer is fetched before the check so its stop() in finally runs even when the
		// version assertion fails.
		Initializer initializer = injector.getInstance(Initializer.class);
		try {
			assertEquals(ModelVersion.CURRENT_VERSION,
					injector.getInstance(ModelVersionDao.class).getModelVersion().getVersion());
		} finally {
			initializer.stop();
		}
	}

	@Test
	void newerOrInconsistentModelVersionIsRefused() throws Exception {
		DerbyDatabase db = open();
		db.checkAndMigrateDatabase();

		// One above CURRENT_VERSION makes the stored model newer than the code, and both the
		// migrating and the checking entry points refuse it.
		execute(db, "UPDATE APP.MODELVERSION SET VERSION = " + (ModelVersion.CURRENT_VERSION + 1));
		assertThrows(UnsupportedModelVersionException.class, db::checkAndMigrateDatabase);
		assertThrows(UnsupportedModelVersionException.class, db::checkDatabase);

		// With no version row left, the migrating path reports the table as inconsistent.
		execute(db, "DELETE FROM APP.MODELVERSION");
		assertThrows(InconsistentModelVersionException.class, db::checkAndMigrateDatabase);
		// a client, which does not migrate, is told its version cannot work with the server's database
		assertThrows(UnsupportedModelVersionException.class, db::checkDatabase);
	}

	@Test
	void restoredDatabaseInStagingReplacesTheCurrentOne() throws Exception {
		// The marker file "old" lets the test see that current is replaced, not merged with the
		// restored copy.
		Path current = Files.createDirectories(dataDir.resolve("db/current"));
		Files.writeString(current.resolve("old"), "old");
		DerbyDatabase db = open();
		// With no staging directory present, moveStaging reports false.
		assertFalse(db.moveStaging());

		// Staging sits beside current under db, named by STAGING_DIR.
		Path staging = Files.createDirectories(dataDir.resolve("db").resolve(DerbyDatabase.STAGING_DIR));
		Files.writeString(staging.resolve("restored"), "restored");
		// After a true result, current holds only the restored files and the staging directory is
		// gone.
		assertTrue(db.moveStaging());
		assertTrue(Files.exists(current.resolve("restored")));
		assertFalse(Files.exists(current.resolve("old")));
		assertFalse(Files.exists(staging));
	}
}
