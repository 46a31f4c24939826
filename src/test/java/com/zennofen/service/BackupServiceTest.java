/*
 * Builds a migrated Derby database holding a marker row, then wires the backup service through
 * Guice with a remote backup provider module and a stored license that enables online backup. Each
 * test creates snapshots, optionally encrypts and uploads them, and restores them. A restore
 * counts as good when the staging database it writes holds the marker value 42. A master key
 * protected by a password guards uploaded snapshots. The tests check three things: a wrong
 * password is refused, changing the password keeps earlier uploads readable, and the snapshot list
 * is rebuilt from the remote side after its local rows are removed.
 */
package com.zennofen.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.LicenseDao;
import com.zennofen.dao.SnapshotDao;
import com.zennofen.database.DatabaseModule;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;
import com.zennofen.domain.MasterKey;
import com.zennofen.domain.Snapshot;
import com.zennofen.domain.SnapshotStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Snapshots of a migrated database, kept in the online backup stand-in and restored into staging */
class BackupServiceTest {

	@TempDir
	Path dataDir;

	private DerbyDatabase db;
	private Injector injector;
	private Initializer initializer;

	@BeforeEach
	void open() throws Exception {
		db = new DerbyDatabase();
		db.setDbName(dataDir.resolve("db/current").toString());
		// The database is migrated first, so its schema exists before the marker table is added
		// and before the injector uses it.
		db.checkAndMigrateDatabase();
		// The marker table's single value proves that a restored copy came from this database.
		sql(db, "CREATE TABLE APP.MARKER (X INT)");
		sql(db, "INSERT INTO APP.MARKER VALUES (42)");
		injector = Guice.createInjector(db.getJpaPersistModule(), new DatabaseModule(db),
				new RemoteBackupServiceProviderModule());
		// The Initializer is kept so close can stop it after each test.
		initializer = injector.getInstance(Initializer.class);
		final License license = new License();
		license.setSerial("ZF-TEST");
		// Online backup is switched on in the stored license, since the tests upload and restore
		// remotely.
		license.getFeatures().setOnlineBackup(true);
		injector.getInstance(LicenseDao.class).persist(license);
	}

	@AfterEach
	void close() {
		initializer.stop();
	}

	/**
	 * Runs one statement on its own connection and returns the update count for DDL or updates.
	 * For a query it returns the first column of the first row, so the query must return at least
	 * one row.
	 */
	private static int sql(final DerbyDatabase db, final String sql) throws Exception {
		try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
			if (!stmt.execute(sql)) {
				return stmt.getUpdateCount();
			}
			try (ResultSet rs = stmt.getResultSet()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private BackupService service() {
		return injector.getInstance(BackupService.class);
	}

	/** A new snapshot, encrypted and uploaded, whose local file is then lost */
	private Snapshot uploadedSnapshot(final BackupService srv, final MasterKey masterKey) throws Exception {
		// With null the service picks the file location itself, and getFileName reports it.
		final Snapshot snapshot = srv.createBackup(null);
		srv.encrypt(snapshot, masterKey);
		srv.upload(snapshot, null);
		// Stores the snapshot's state after upload, such as its UPLOADED status.
		injector.getInstance(SnapshotDao.class).merge(snapshot);
		// The local file is deleted, so a restore must fetch the uploaded copy.
		Files.delete(Paths.get(snapshot.getFileName()));
		assertFalse(srv.snapshotIsLocallyAvailable(snapshot));
		return snapshot;
	}

	private void assertRestored(final BackupService srv, final Snapshot snapshot, final MasterKey masterKey)
			throws Exception {
		// restore writes into the staging directory beside db/current, not over the running
		// database; the second instance reads that copy.
		assertTrue(srv.restore(snapshot, masterKey, null));
		final DerbyDatabase restored = new DerbyDatabase();
		restored.setDbName(dataDir.resolve("db").resolve(DerbyDatabase.STAGING_DIR).toString());
		assertEquals(42, sql(restored, "SELECT X FROM APP.MARKER"));
	}

	@Test
	void snapshotIsRestoredWithItsPasswordAndRefusedWithAWrongOne() throws Exception {
		final BackupService srv = service();
		// An unencrypted local snapshot at an explicit path is restored with a null master key.
		final Snapshot local = srv.createBackup(dataDir.resolve("mine.ibc"));
		assertTrue(srv.snapshotIsLocallyAvailable(local));
		assertRestored(srv, local, null);

		// A null old password sets the master key password for the first time.
		final MasterKey masterKey = srv.changeOrSetMasterKeyPassword(null, "secret");
		final Snapshot online = uploadedSnapshot(srv, masterKey);
		assertEquals(SnapshotStatus.UPLOADED, online.getStatus());

		final BackupService other = service();
		other.setPassword("wrong");
		// A wrong password is refused with InvalidMasterKeyPasswordException before anything is
		// restored.
		assertThrows(BackupService.InvalidMasterKeyPasswordException.class, () -> other.restore(online, masterKey, null));
		other.setPassword("secret");
		// With the right password the master key is taken from the remote side rather than reusing
		// the local object.
		assertRestored(other, online, other.getRemoteMasterKey());
	}

	@Test
	void changedPasswordKeepsOnlineSnapshotsReadableAndTheListComesBack() throws Exception {
		final BackupService srv = service();
		// resetMasterKeyPassword returns the master key, now guarded by the password old, which
		// encrypts the upload.
		final Snapshot snapshot = uploadedSnapshot(srv, srv.resetMasterKeyPassword("old"));
		// The password is changed only when the current one is given correctly.
		assertThrows(BackupService.InvalidMasterKeyPasswordException.class,
				() -> srv.changeOrSetMasterKeyPassword("wrong", "new"));
		srv.changeOrSetMasterKeyPassword("old", "new");

		final SnapshotDao snapshotDao = injector.getInstance(SnapshotDao.class);
		// The local snapshot row is removed, so importSnapshotList must rebuild the list from the
		// remote side.
		snapshotDao.removeGeneric(snapshot);
		final BackupService other = service();
		other.importSnapshotList();
		final List<Snapshot> listed = snapshotDao.findAll();
		assertEquals(1, listed.size());
		// A snapshot known only from the remote list has status REMOTE.
		assertEquals(SnapshotStatus.REMOTE, listed.get(0).getStatus());

		final MasterKey masterKey = other.getRemoteMasterKey();
		// The remote key rejects the old password, yet the snapshot encrypted before the change
		// still restores with the new one.
		assertFalse(masterKey.verifyPassword("old"));
		other.setPassword("new");
		assertRestored(other, listed.get(0), masterKey);
	}
}
