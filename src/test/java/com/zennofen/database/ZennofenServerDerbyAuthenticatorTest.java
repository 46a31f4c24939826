/*
 * Checks the password scheme and user registry of the server-side Derby authenticator. The static
 * hashPassword and checkPassword pair produce and verify salted, stretched hashes in a
 * colon-separated text form, and still accept an older single-digest form. An authenticator
 * instance gathers users from createUser, a derby.properties file and a users file, refusing a
 * name it already knows. DerbyAuthenticator, which Derby creates itself, is wired through a Guice
 * module so that it asks the bound authenticator instance.
 */
package com.zennofen.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.zennofen.gui.DerbyAuthenticationModule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZennofenServerDerbyAuthenticatorTest {

	@TempDir
	Path dir;

	@Test
	void passwordHashIsSaltedAndChecked() {
		// Hashing the same password twice yields different strings, which shows a per-call salt,
		// yet both hashes check; the case of the password matters.
		String hash = ZennofenServerDerbyAuthenticator.hashPassword("geheim");
		String again = ZennofenServerDerbyAuthenticator.hashPassword("geheim");
		assertNotEquals(hash, again);
		assertFalse(hash.contains("geheim"));
		assertTrue(ZennofenServerDerbyAuthenticator.checkPassword("geheim", hash));
		assertTrue(ZennofenServerDerbyAuthenticator.checkPassword("geheim", again));
		assertFalse(ZennofenServerDerbyAuthenticator.checkPassword("Geheim", hash));
		// the password is stretched, not hashed by one digest; a single SHA256 digest of an older users file still checks
		assertTrue(hash.startsWith("PBKDF2WithHmacSHA256:HEX:"));
		assertTrue(ZennofenServerDerbyAuthenticator.checkPassword("geheim",
				"SHA256:HEX:00:e118afc9e0324e257e1325c675ccaec9f6324d64bd60816c6fa79cdd7c50b66d"));
		// a plain password or a broken entry in the users file never authenticates
		assertFalse(ZennofenServerDerbyAuthenticator.checkPassword("geheim", "geheim"));
		// An unknown algorithm name makes checkPassword return false rather than throw.
		assertFalse(ZennofenServerDerbyAuthenticator.checkPassword("geheim", "MD4:HEX:00:00"));
	}

	@Test
	void duplicateUsersAcrossSourcesAreRefused() throws Exception {
		ZennofenServerDerbyAuthenticator auth = new ZennofenServerDerbyAuthenticator();
		// The internal user is created first so the later users file, which names the same user,
		// clashes with it.
		auth.createUser("zennofen", "internal");

		File derbyProperties = dir.resolve("derby.properties").toFile();
		// Three properties but a count of two: only derby.user.* entries become users, and
		// derby.drda.host is ignored.
		Files.writeString(derbyProperties.toPath(), "derby.user.carol=pw1\nderby.user.dave=pw2\nderby.drda.host=localhost\n");
		auth.loadDerbyPropertiesFile(derbyProperties);
		assertEquals(2, auth.getUsersLoadedFromDerbyProperties());
		// The password from the properties file authenticates exactly as written there.
		assertTrue(auth.authenticateUser("carol", "pw1", "current", null));

		File usersFile = dir.resolve("users.conf").toFile();
		Files.writeString(usersFile.toPath(), "zennofen=" + ZennofenServerDerbyAuthenticator.hashPassword("x") + "\n");
		// The exception carries the clashing name, and the existing user keeps its original
		// password rather than the users file's one.
		ZennofenServerDerbyAuthenticator.UserAlreadyExistsException e = assertThrows(
				ZennofenServerDerbyAuthenticator.UserAlreadyExistsException.class, () -> auth.loadUsersFile(usersFile));
		assertEquals("zennofen", e.getUsername());
		assertTrue(auth.authenticateUser("zennofen", "internal", "current", null));
		// An unknown user name fails instead of throwing.
		assertFalse(auth.authenticateUser("nobody", "internal", "current", null));
	}

	@Test
	void derbyCreatedProviderAsksTheBoundAuthenticator() throws Exception {
		ZennofenServerDerbyAuthenticator auth = new ZennofenServerDerbyAuthenticator();
		auth.createUser("erin", "pw");
		// The plain new instance below still finds the user, so the binding made here is not tied
		// to the instance the injector returns.
		Guice.createInjector(new DerbyAuthenticationModule(auth)).getInstance(DerbyAuthenticator.class);

		// Derby instantiates the provider class named in derby.authentication.provider itself
		DerbyAuthenticator provider = new DerbyAuthenticator();
		assertTrue(provider.authenticateUser("erin", "pw", "current", null));
		assertFalse(provider.authenticateUser("erin", "wrong", "current", null));
	}
}
