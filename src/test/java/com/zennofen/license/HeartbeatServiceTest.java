/*
 * Checks that a client licence serves one running client at a time, using HeartbeatService
 * instances over a shared Derby database in the temporary directory. Every client call migrates
 * and opens the same path, so all services in a test share the APP.CLIENTHEARTBEAT rows.
 * validateClient holds a serial for the service that claimed it; stopping that service, or letting
 * its last beat age past TIMEOUT_SECONDS, frees the serial for another service.
 */
package com.zennofen.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeartbeatServiceTest {

	@TempDir
	Path dataDir;

	/**
	 * Each call makes a new service over the same path, so the second call finds the database the
	 * first one already migrated.
	 */
	private HeartbeatService client(License license) throws Exception {
		DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dataDir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		HeartbeatService heartbeat = new HeartbeatService();
		heartbeat.setDatabase(db);
		heartbeat.setClientLicense(license);
		return heartbeat;
	}

	@Test
	void aClientLicenceServesOneRunningClientAtATime() throws Exception {
		License license = LicenseManagerTest.licence(Product.ULTIMATE, "C1");
		HeartbeatService first = client(license);
		HeartbeatService second = client(license);
		assertTrue(first.validateClient());
		// The holder can validate again; a second service with the same serial is refused, while
		// another serial (C2) is accepted.
		assertTrue(first.validateClient());
		assertFalse(second.validateClient());
		assertTrue(client(LicenseManagerTest.licence(Product.ULTIMATE, "C2")).validateClient());
		// Stopping the service gives the serial up: the waiting service takes it, and the stopped
		// one is refused from then on.
		first.startService();
		first.stopService();
		assertTrue(second.validateClient());
		assertFalse(first.validateClient());
	}

	@Test
	void aClientWhoseBeatsStoppedLosesItsLicenceAfterTheTimeout() throws Exception {
		License license = LicenseManagerTest.licence(Product.ULTIMATE, "C1");
		HeartbeatService crashed = client(license);
		HeartbeatService next = client(license);
		assertTrue(crashed.validateClient());
		// An extra JDBC connection to the same embedded database, used to move the stored beat
		// back in time.
		try (Connection conn = DriverManager.getConnection("jdbc:derby:" + dataDir.resolve("db/current"));
				Statement stmt = conn.createStatement()) {
			// The JDBC escape sets LASTBEAT in every row to 10 seconds inside the timeout, so the
			// crashed client still holds the licence.
			stmt.executeUpdate("UPDATE APP.CLIENTHEARTBEAT SET LASTBEAT = {fn TIMESTAMPADD(SQL_TSI_SECOND, "
					+ -(HeartbeatService.TIMEOUT_SECONDS - 10) + ", CURRENT_TIMESTAMP)}");
			assertFalse(next.validateClient(), "beats within the timeout keep the licence");
			// Now 10 seconds past the timeout, so the next validation may take the licence over.
			stmt.executeUpdate("UPDATE APP.CLIENTHEARTBEAT SET LASTBEAT = {fn TIMESTAMPADD(SQL_TSI_SECOND, "
					+ -(HeartbeatService.TIMEOUT_SECONDS + 10) + ", CURRENT_TIMESTAMP)}");
		}
		assertTrue(next.validateClient());
		assertFalse(crashed.validateClient());
	}
}
