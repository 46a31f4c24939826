package com.zennofen.gui;

import static com.zennofen.gui.GuiTestSupport.all;
import static com.zennofen.gui.GuiTestSupport.press;
import static org.junit.jupiter.api.Assertions.*;

import com.zennofen.database.DerbyDatabase;
import com.zennofen.database.ZennofenServerDerbyAuthenticator;
import com.zennofen.domain.License;
import com.zennofen.gui.license.RegisterDialog;
import com.zennofen.license.HeartbeatService;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.stream.Stream;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * `App -s` (its keystore made by `App --genkey`) runs the Derby network server over TLS on this machine for the
 * users of users.conf and stops at its licence check; a client started with a server in its configuration logs in
 * through the program's dialog, checks the model version and reaches its own licence check. System.exit is turned into
 * an exception, so that the server's JVM stays up and the client runs in this one.
 */
class ServerModeTest {

	@TempDir
	Path dir;

	/**
	 * A copy taken before the test, because App.readOptions and the test set system properties.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();
	private final List<String> dialogs = new ArrayList<>();
	/**
	 * Static because the anonymous security manager records into it, in this JVM and in the
	 * server's.
	 */
	private static final List<Integer> exits = new ArrayList<>();
	@SuppressWarnings("removal")
	private final java.security.Policy policy = java.security.Policy.getPolicy();
	private Process server;

	@SuppressWarnings("serial")
	private static final class Exit extends SecurityException {
	}

	/** System.exit throws instead; every other permission is granted */
	@SuppressWarnings("removal")
	private static void blockExit() {
		// Every domain holds every permission, so installing the manager below denies nothing but
		// exit.
		java.security.Policy.setPolicy(new java.security.Policy() {
			@Override
			public boolean implies(final java.security.ProtectionDomain domain, final java.security.Permission permission) {
				return true;
			}
		});
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(final java.security.Permission perm) {
			}

			@Override
			public void checkExit(final int status) {
				exits.add(status);
				// Unwinds System.exit's caller, so the JVM stays up.
				throw new Exit();
			}
		});
	}

	/** The status of the first System.exit (App's own handlers may call it again on the way out) */
	private static int exitStatus(final Runnable run) {
		exits.clear();
		assertThrows(Exit.class, run::run);
		// Fails with an index error if nothing called exit.
		return exits.get(0);
	}

	/** The server's own JVM (Derby reads its system home once): App.start as the service wrapper calls it */
	public static void main(final String[] args) throws Exception {
		blockExit();
		System.out.println("SERVER EXIT " + exitStatus(() -> App.start(args)));
		// Keeps the server's JVM, and with it the Derby network server, running until restore()
		// destroys it.
		Thread.sleep(Long.MAX_VALUE);
	}

	@AfterEach
	@SuppressWarnings("removal")
	void restore() throws Exception {
		if (null != server) server.destroyForcibly();
		System.setSecurityManager(null);
		java.security.Policy.setPolicy(policy);
		// Also undoes the settings App.readOptions made for the client.
		System.setProperties(saved);
		final ch.qos.logback.classic.LoggerContext logging = (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory
				.getILoggerFactory(); // back to the tests' logging from App's
		logging.reset();
		// App replaces the logging configuration; this reloads the tests' own configuration.
		new ch.qos.logback.classic.util.ContextInitializer(logging).autoConfig();
		final Display display = Display.getCurrent();
		if (null != display) {
			Stream.of(display.getShells()).forEach(Shell::dispose);
			display.dispose();
		}
	}

	private Path config(final String name, final String json) throws Exception {
		// Single quotes keep the JSON readable in Java strings; they are written as double quotes.
		return Files.writeString(dir.resolve(name), json.replace('\'', '"'));
	}

	private static Process java(final Path out, final String... args) throws Exception {
		// The same java binary and class path as this test, so the child JVM runs the same
		// classes.
		final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		// Output goes to a file, which the test polls for the server's exit line.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	@Test
	@Timeout(240)
	void serverServesTheUsersOfUsersConfOverTlsAndTheClientLogsIn() throws Exception {
		final Path data = Files.createDirectories(dir.resolve("server"));
		assertEquals(0, java(dir.resolve("genkey.out"), App.class.getName(), "--genkey", data.resolve("keystore.jks").toString()).waitFor());
		Files.writeString(data.resolve("users.conf"), "alice=" + ZennofenServerDerbyAuthenticator.hashPassword("secret1") + "\n");
		final int port;
		// The port is found free and released for the server; another process could take it in
		// between.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final Path serverConfig = config("server.conf", "{'appDataDir': '" + data + "'}");
		// derby.drda.host is the setting that keeps the server on this machine
		final Path serverOut = dir.resolve("server.out");
		server = java(serverOut, "-Dderby.drda.host=localhost", "-Dderby.drda.portNumber=" + port, ServerModeTest.class.getName(), "-c",
				serverConfig.toString());
		// Bounded only by the test's @Timeout; a server that dies early fails at once.
		while (!Files.readString(serverOut).contains("SERVER EXIT")) {
			assertTrue(server.isAlive(), "server ended early");
			Thread.sleep(200);
		}
		// Status 1: the server stops at its licence check, which it cannot pass without a licence.
		assertTrue(Files.readString(serverOut).contains("SERVER EXIT 1"), "no server licence");

		final DerbyDatabase wrong = new DerbyDatabase("localhost", port);
		wrong.setDbName("current");
		wrong.setSsl("basic");
		wrong.setUser("alice");
		wrong.setPassword("wrong");
		// A wrong password has to be recognised as an authentication error, not as just any
		// connection failure.
		assertTrue(wrong.isAuthenticationError(assertThrows(Exception.class, wrong::getConnection)));

		final DerbyDatabase alice = new DerbyDatabase("localhost", port);
		alice.setDbName("current");
		alice.setSsl("basic");
		alice.setUser("alice");
		alice.setPassword("secret1");
		final License clientLicense = new License();
		clientLicense.setSerial("CLIENT-1");
		final HeartbeatService heartbeat = new HeartbeatService(), other = new HeartbeatService();
		for (final HeartbeatService h : List.of(heartbeat, other)) {
			h.setDatabase(alice);
			h.setClientLicense(clientLicense);
		}
		assertTrue(heartbeat.validateClient());
		// A second heartbeat service with the same client licence is refused while the first still
		// holds it.
		assertFalse(other.validateClient(), "one running client per client licence");

		final Path clientConfig = config("client.conf", "{'appDataDir': '" + dir.resolve("client") + "', 'server': 'localhost', 'port': "
				+ port + "}");
		// Options are read before exit is blocked.
		App.readOptions(new String[] { "-c", clientConfig.toString() });
		blockExit();
		Display.getDefault().timerExec(500, this::answer);
		// The client ends with status 0 once the registration is cancelled.
		assertEquals(0, exitStatus(() -> new App().run(new String[0])), "ends after the refused registration");
		assertEquals(List.of(Messages.UsernamePasswordDialog_title, "register"), dialogs);
	}

	/** Logs in as alice, then cancels the registration that the client's licence check asks for */
	private void answer() {
		final Display display = Display.getCurrent();
		for (final Shell s : display.getShells()) {
			if (s.isDisposed() || !s.isVisible()) continue;
			if (s.getData() instanceof UsernamePasswordDialog) {
				dialogs.add(s.getText());
				final List<Text> fields = all(s, Text.class).toList();
				// Indices 1 and 2 take user and password; the first text field is left as it is.
				fields.get(1).setText("alice");
				fields.get(2).setText("secret1");
				press(s, IDialogConstants.OK_LABEL);
			} else if (s.getData() instanceof RegisterDialog) {
				dialogs.add("register");
				press(s, IDialogConstants.CANCEL_LABEL);
			} else if (s.getData() instanceof MessageDialog) { // the program's message on the way out
				press(s, IDialogConstants.OK_LABEL);
			}
		}
		display.timerExec(500, this::answer);
	}
}
