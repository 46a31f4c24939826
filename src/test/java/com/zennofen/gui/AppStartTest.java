package com.zennofen.gui;

import static com.zennofen.gui.GuiTestSupport.find;
import static com.zennofen.gui.GuiTestSupport.press;
import static org.junit.jupiter.api.Assertions.*;

import com.zennofen.controller.Controller;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.*;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.gui.license.RegisterDialog;
import com.zennofen.license.update.URLFactoryModule;
import com.zennofen.stub.UpdaterStandIn;
import com.zennofen.validation.Validator;
import jakarta.persistence.EntityManager;
import jakarta.xml.ws.Endpoint;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.eclipse.jface.dialogs.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * App started as its own program (it ends with System.exit), its dialogs answered by {@link Drive} inside
 * that JVM; App's test data generator
 */
class AppStartTest {

	@TempDir
	Path dir;

	@Test
	@Timeout(200)
	void appMakesItsDataAsksForAKeyReportsTheRefusalAndEnds() throws Exception {
		final String url;
		// Port 0 lets the system pick a free port; the socket closes at the end of this block, so
		// the port is free again when the URL is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + socket.getLocalPort() + "/zennofen/";
		}
		// Set in this JVM as well as passed to the child with -D below; cleared in the finally
		// block so later tests do not see it.
		System.setProperty(URLFactoryModule.PROPERTY, url);
		final Endpoint standIn = UpdaterStandIn.publish();
		final Path data = dir.resolve("data");
		// The child runs with user.home and its working directory set to dir, so this file and
		// unsigned.lic are found there.
		Files.writeString(dir.resolve("zennofen.conf"), "{\"appDataDir\": \"" + data + "\"}");
		// A licence with only a name and no signature: Drive enters "unsigned.lic" in the file
		// input, and the refusal is expected below.
		final License unsigned = new License();
		unsigned.setName("Test BV");
		Files.writeString(dir.resolve("unsigned.lic"), unsigned.toJson());
		// The same java and class path, but the main class is Drive, so the dialogs are answered
		// inside the child. Its output goes to a file that is read once it ends.
		final Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + dir, "-D" + URLFactoryModule.PROPERTY + "=" + url,
				"-D" + Controller.TEST_MODE + "=true", Drive.class.getName()).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			// 150 s is below the 200 s timeout, so the finally block still runs when the child
			// hangs.
			final boolean ended = app.waitFor(150, TimeUnit.SECONDS);
			final String out = Files.readString(dir.resolve("out.txt"));
			// The child's output is the failure message.
			assertTrue(ended && 0 == app.exitValue(), out);
			final String shown = "> shown " + Messages.RegisterDialog_title;
			// Expected order: the key dialog, its refusal, the dialog again, the licence refusal,
			// and the dialog a third time (then Cancel).
			assertEquals(List.of(shown, "> message " + Messages.RegisterComposite_InvalidUserKey_title + ": "
					+ Messages.RegisterComposite_InvalidUserKey_text, shown, "> message " + Messages.LicenseDialog_invalidLicense_title
					+ ": " + Messages.LicenseDialog_invalidLicense_text, shown), out.lines().filter(l -> l.startsWith("> ")).toList(), out);
		} finally {
			// Kills a child that is still running after the wait; has no effect on one that has
			// ended.
			app.destroyForcibly();
			standIn.stop();
			System.clearProperty(URLFactoryModule.PROPERTY);
		}
		// Reads the log and the database only after the child has ended.
		assertTrue(Files.readString(data.resolve("logs/zennofen.log")).contains("database migration(s) executed"));
		final DerbyDatabase db = new DerbyDatabase();
		db.setDbName(data.resolve("db/current").toString());
		db.checkDatabase();
	}

	@Test
	void testDataFillsAnEmptyDatabaseOnly() throws Exception {
		final App app = new App();
		app.injector = GuiTestSupport.programInjector(dir);
		final Method generate = App.class.getDeclaredMethod("generateTestData"); // run() calls it behind the licence
		generate.setAccessible(true);
		try {
			generate.invoke(app);
			// Must add nothing; the counts below are those of a single run.
			generate.invoke(app); // refused: no longer empty
			// Cleared so the counts and lists come from the database, not from objects still held
			// in the persistence context.
			app.injector.getInstance(EntityManager.class).clear();
			assertEquals(5, app.injector.getInstance(DirectDebitContractDao.class).countAll());
			final List<PeerBankAccount> peers = app.injector.getInstance(PeerBankAccountDao.class).findAll();
			assertEquals(100, peers.size());
			assertTrue(peers.stream().allMatch(peer -> Validator.isSepaText(peer.getName())), "names a batch may carry");
			assertEquals(5, app.injector.getInstance(OwnBankAccountDao.class).findAll().stream()
					.filter(account -> null != account.getDirectDebitContract()).count());
		} finally {
			// Stops persistence even when an assertion failed.
			app.injector.getInstance(Initializer.class).stop();
		}
	}

	/** Runs App's main and answers its dialogs as a user does: a key, then a licence file (Ctrl+L), OK on each refusal, Cancel */
	public static final class Drive {

		/**
		 * step counts the answers to the key dialog, and messages counts the refusals answered.
		 * The key dialog is only answered when both are equal, so it is not answered twice before
		 * its refusal shows.
		 */
		private static int step;
		private static int messages;

		public static void main(final String[] args) throws Exception {
			final Thread main = Thread.currentThread();
			// Waits until App's main thread has created its Display, then starts answering on the
			// UI thread. It is a daemon so it cannot keep the child alive.
			final Thread watch = new Thread(() -> {
				Display display;
				while (null == (display = Display.findDisplay(main))) {
					java.util.concurrent.locks.LockSupport.parkNanos(50_000_000);
				}
				final Display d = display;
				d.asyncExec(() -> answer(d));
			});
			watch.setDaemon(true);
			watch.start();
			App.main(args);
		}

		private static void answer(final Display d) {
			// Rescheduled first, every 300 ms, so polling goes on whatever the body does.
			d.timerExec(300, () -> answer(d));
			for (final Shell s : d.getShells()) {
				if (s.isDisposed() || !s.isVisible()) continue;
				if (s.getData() instanceof MessageDialog) {
					messages++;
					System.out.println("> message " + s.getText() + ": "
							+ find(s, Label.class, l -> !l.getText().isEmpty()).map(Label::getText).orElse(""));
					press(s, IDialogConstants.OK_LABEL);
				} else if (s.getData() instanceof InputDialog) {
					find(s, Text.class, t -> true).orElseThrow().setText("unsigned.lic");
					press(s, IDialogConstants.OK_LABEL);
				} else if (s.getData() instanceof RegisterDialog && step == messages && step < 3) {
					System.out.println("> shown " + s.getText());
					final Text key = find(s, Text.class, t -> true).orElseThrow();
					final Event ctrlL = new Event();
					ctrlL.keyCode = 'l';
					ctrlL.stateMask = SWT.CTRL;
					// 0: an unknown key and OK; 1: Ctrl+L opens the licence file input; 2: Cancel,
					// after which App ends.
					switch (step++) {
					case 0 -> {
						key.setText("ZF-NO-SUCH-KEY");
						press(s, IDialogConstants.OK_LABEL);
					}
					case 1 -> key.notifyListeners(SWT.KeyDown, ctrlL);
					default -> press(s, IDialogConstants.CANCEL_LABEL);
					}
				}
			}
		}
	}
}
