/*
 * Runs UserTool.doMain in-process to convert the derby.user.* entries of a Derby properties file
 * into a separate users file, then lists the users by capturing standard output, checks a password
 * with ZennofenServerDerbyAuthenticator, and deletes a user. Conversion is expected to move only
 * accepted names, keep the other properties and the refused users in place, leave one .bak backup,
 * and write no plain password into the users file.
 */
package com.zennofen.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.database.ZennofenServerDerbyAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserToolTest {

	@TempDir
	Path dir;

	private static Properties load(Path file) throws IOException {
		Properties props = new Properties();
		try (InputStream is = Files.newInputStream(file)) {
			props.load(is);
		}
		return props;
	}

	/**
	 * Swaps System.out for a buffer during the call and restores it in finally, so a failing
	 * doMain cannot leave later output captured; the trimmed, non-empty lines come back as a set,
	 * so their order does not matter.
	 */
	private Set<String> list(Path usersFile) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(bytes, true));
		try {
			new UserTool().doMain(new String[] { "--file", usersFile.toString(), "--list" });
		} finally {
			System.setOut(out);
		}
		return bytes.toString().lines().map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toSet());
	}

	@Test
	void convertsDerbyPropertiesThenListsAuthenticatesAndDeletesUsers() throws Exception {
		Path derbyProperties = dir.resolve("derby.properties");
		Properties props = new Properties();
		props.setProperty("derby.user.alice", "secret");
		props.setProperty("derby.user.bob", "other");
		props.setProperty("derby.user.zennofen", "reserved");
		props.setProperty("derby.user.1abc", "digit");
		props.setProperty("derby.drda.portNumber", "1527");
		try (OutputStream os = Files.newOutputStream(derbyProperties)) {
			props.store(os, null);
		}
		Path usersFile = dir.resolve("users.conf");

		// The short option -f is used here and --file elsewhere, so both spellings are exercised.
		new UserTool().doMain(new String[] { "-f", usersFile.toString(), "--convert-properties", derbyProperties.toString() });

		// the converted users left derby.properties, which keeps its other settings, the users that were refused,
		// and a backup of the original
		assertEquals(Set.of("derby.drda.portNumber", "derby.user.zennofen", "derby.user.1abc"),
				load(derbyProperties).stringPropertyNames());
		try (var files = Files.list(dir)) {
			// Exactly one backup file must appear next to the converted properties file.
			assertEquals(1, files.filter(p -> p.getFileName().toString().endsWith(".bak")).count());
		}
		// the reserved name and the name starting with a digit are refused
		assertEquals(Set.of("alice", "bob"), list(usersFile));
		// The converted password must not appear in clear text in the users file.
		assertFalse(Files.readString(usersFile).contains("secret"));

		ZennofenServerDerbyAuthenticator auth = new ZennofenServerDerbyAuthenticator();
		auth.loadUsersFile(usersFile.toFile());
		// The last two arguments are passed as null; only the name and password are checked.
		assertTrue(auth.authenticateUser("alice", "secret", null, null));
		assertFalse(auth.authenticateUser("alice", "other", null, null));

		new UserTool().doMain(new String[] { "--file", usersFile.toString(), "--delete", "alice" });
		// After deleting one user only the other remains listed.
		assertEquals(Set.of("bob"), list(usersFile));
	}
}
