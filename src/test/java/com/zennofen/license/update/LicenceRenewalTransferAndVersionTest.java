package com.zennofen.license.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.LicenseDao;
import com.zennofen.database.DatabaseModule;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;
import com.zennofen.domain.LicenseTransfer;
import com.zennofen.license.LicenseUtils;
import com.zennofen.service.LicenseTransferService;
import com.zennofen.service.RemoteBackupServiceProviderModule;
import com.zennofen.service.UpdateService;
import com.zennofen.stub.UpdaterStandIn;

import jakarta.xml.ws.Endpoint;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's licence renewal (UpdateService) and licence transfer (LicenseTransferService) against the refusing
 * update service stand-in on this machine, and its rule for comparing versions
 */
class LicenceRenewalTransferAndVersionTest {

	private Endpoint endpoint;

	@BeforeEach
	void publish() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(URLFactoryModule.PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/zennofen/");
		}
		endpoint = UpdaterStandIn.publish();
	}

	@AfterEach
	void stop() {
		endpoint.stop();
		System.clearProperty(URLFactoryModule.PROPERTY);
	}

	@Test
	void licenceIsNotRenewedNorTransferred(@TempDir Path dataDir) throws Exception {
		// Each run gets its own database under the JUnit temporary directory, migrated to the
		// current schema before the injector is built.
		DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dataDir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		Injector injector = Guice.createInjector(db.getJpaPersistModule(), new DatabaseModule(db),
				new URLFactoryModule(), new RemoteBackupServiceProviderModule());
		// The Initializer is fetched before any work so that the finally block can stop it, even
		// when an assertion fails.
		Initializer initializer = injector.getInstance(Initializer.class);
		try {
			LicenseDao licenseDao = injector.getInstance(LicenseDao.class);
			License license = new License();
			license.setSerial("ZF-1");
			license.getFeatures().setOnlineBackup(true);
			licenseDao.persist(license);
			injector.getInstance(UpdateService.class).updateLicense(injector.getInstance(ZennofenWsClient.class).getUpdater());
			LicenseTransferService transfers = injector.getInstance(LicenseTransferService.class);
			assertTrue(transfers.validateEmailAddress("info@example.nl"));
			// With || the assertion holds only if both addresses are rejected: one has no dot in
			// its domain, the other has a space.
			assertFalse(transfers.validateEmailAddress("info@example") || transfers.validateEmailAddress("a b@c.nl"));
			LicenseTransfer transfer = new LicenseTransfer();
			transfer.setEmail("info@example.nl");
			// The transfer must fail with an IOException that carries exactly this message; an
			// empty string is passed as the second argument.
			assertEquals("The licence transfer was refused", assertThrows(IOException.class,
					() -> transfers.transferLicense(transfer, "", "secret-password")).getMessage());
			// The licence is read back from the DAO, so it is the stored state that is checked
			// after both remote calls.
			assertEquals("ZF-1", licenseDao.getLicense().getSerial());
			assertTrue(licenseDao.getLicense().getFeatures().isOnlineBackup());
		} finally {
			initializer.stop();
		}
	}

	@Test
	void versionsCompareAsVersions() {
		// Read as plain decimals, 3.12 would be smaller than 3.2; here each dot-separated part
		// counts on its own, so minor version 12 beats 2.
		assertTrue(LicenseUtils.getVersionAsDouble("3.12") > LicenseUtils.getVersionAsDouble("3.2"));
		assertTrue(LicenseUtils.getVersionAsDouble("2.0.1") > LicenseUtils.getVersionAsDouble("1.99.99"));
		// A -SNAPSHOT suffix does not change the value.
		assertEquals(LicenseUtils.getVersionAsDouble("1.0.0"), LicenseUtils.getVersionAsDouble("1.0.0-SNAPSHOT"));
		// A null version gives 0 instead of an exception.
		assertEquals(0, LicenseUtils.getVersionAsDouble(null));
	}
}
