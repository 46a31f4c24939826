package com.zennofen.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeartbeatServiceTest {

	@TempDir
	Path dataDir;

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
		assertTrue(first.validateClient());
		assertFalse(second.validateClient());
		assertTrue(client(LicenseManagerTest.licence(Product.ULTIMATE, "C2")).validateClient());
		first.startService();
		first.stopService();
		assertTrue(second.validateClient());
		assertFalse(first.validateClient());
	}
}
