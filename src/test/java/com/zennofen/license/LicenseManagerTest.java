/*
 * Checks that licence files which are unsigned, falsely signed or edited still read, yet fail
 * verification and get only DEMO features. It also checks that a null licence gives DEMO, that an
 * empty file is an IOException, and that unverified client licences in a directory are not allowed
 * for a server. The licence helper builds the unsigned licences that the other licence tests in
 * this package also use.
 */
package com.zennofen.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.zennofen.domain.License;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

	@TempDir
	Path dir;

	/**
	 * The licence has a serial, support ending a year from today, reconciliation and
	 * multi-currency, but no signature.
	 */
	static License licence(Product product, String serial) {
		License license = new License();
		license.setSerial(serial);
		license.setName("Test BV");
		license.setProduct(product);
		license.setSupportEndDate(LocalDate.now().plusYears(1));
		license.getFeatures().setReconciliation(true);
		license.getFeatures().setMultiCurrency(true);
		return license;
	}

	private Path write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text);
	}

	@Test
	void unsignedOrAlteredLicenceFileIsRefusedAndGetsTheMostLimitedFeatures() throws Exception {
		License unsigned = licence(Product.ULTIMATE, "S1");
		License altered = licence(Product.ULTIMATE, "S1");
		// Given a signature not made for its content, so that it must fail verification.
		altered.setSignature(Base64.getEncoder().encodeToString(new byte[256]));
		// Editing the product in the signed JSON must also fail verification.
		String tampered = altered.toJson().replace("\"ULTIMATE\"", "\"ULTIMATE_DEMO\"");
		for (String json : new String[] { unsigned.toJson(), altered.toJson(), tampered }) {
			// The serial survives reading in all three cases, so the file is parsed even though it
			// is not trusted.
			License read = LicenseManager.fromFile(write("a.lic", json).toFile());
			assertEquals("S1", read.getSerial());
			assertFalse(read.verify(), "RegisterDialog stores only a licence from a file that verifies");
			FeatureManager features = Guice.createInjector(LicenseManager.getFeatureModule(read))
					.getInstance(FeatureManager.class);
			assertEquals(Product.DEMO, features.getProduct());
			assertFalse(features.canReconcile() || features.isMultiCurrency() || features.canImportClieop());
			assertTrue(features.licenseExpired());
		}
		// A null licence also gives DEMO.
		assertEquals(Product.DEMO, Guice.createInjector(LicenseManager.getFeatureModule(null))
				.getInstance(FeatureManager.class).getProduct());
		assertThrows(IOException.class, () -> LicenseManager.fromFile(write("empty.lic", "").toFile()));
	}

	@Test
	void clientLicencesThatDoNotVerifyAreNotAllowed() throws Exception {
		// The client licence names the server serial SRV; it is written once with the .lic
		// extension and once as a .txt file.
		License client = licence(Product.ULTIMATE, "C1");
		client.setServerSerial("SRV");
		write("client.lic", client.toJson());
		write("other.txt", client.toJson());
		LicenseManager.readClientLicenses(dir);
		// The client licence in the directory is not signed, so none is allowed for the server
		// serial SRV.
		assertTrue(LicenseManager.getAllowedClientLicenseForServer(licence(Product.ULTIMATE, "SRV")).isEmpty());
	}
}
