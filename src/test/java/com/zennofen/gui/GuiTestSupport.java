package com.zennofen.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.LicenseDao;
import com.zennofen.database.DatabaseModule;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;
import com.zennofen.gui.support.QuickSupportModule;
import com.zennofen.license.AbstractFeatureModule;
import com.zennofen.license.FeatureSwitcherModule;
import com.zennofen.license.Product;
import com.zennofen.license.update.URLFactoryModule;
import com.zennofen.modules.CustomizationModule;
import com.zennofen.service.RemoteBackupServiceProviderModule;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Builds the program's injector as App does after its licence check, behind it: the feature module of an
 * unsigned licence (which never verifies) on a migrated database in a data directory; and finds, presses and types
 * into widgets as a user does.
 */
public final class GuiTestSupport {

	private GuiTestSupport() {
	}

	/** The injector, with its persistence started and the unsigned licence stored, as MainWindow expects */
	public static Injector programInjector(final Path dataDir) throws Exception {
		final DerbyDatabase db = new DerbyDatabase();
		// The same location App uses under its data directory, which AppStartTest checks.
		db.setDbName(dataDir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		// An unsigned licence for ULTIMATE with support a year ahead and reconciliation on. The
		// feature module is built from it directly, without verification.
		final License license = new License();
		license.setName("Test BV");
		license.setProduct(Product.ULTIMATE);
		license.setSupportEndDate(LocalDate.now().plusYears(1));
		license.getFeatures().setReconciliation(true);
		final File preferences = dataDir.resolve("preferences").toFile();
		// The result is ignored; a directory that already exists is fine.
		preferences.mkdirs();
		final Injector injector = Guice.createInjector(new DatabaseModule(db), new GuiModule(),
				AbstractFeatureModule.of(license), db.getJpaPersistModule(), new URLFactoryModule(),
				new CustomizationModule(), new RemoteBackupServiceProviderModule(), new QuickSupportModule(),
				new GuiPreferencesModule(preferences, GuiPreferencesManagerImpl.class), new FeatureSwitcherModule());
		// Getting the Initializer starts persistence; this must come before the licence is merged.
		injector.getInstance(Initializer.class);
		injector.getInstance(LicenseDao.class).merge(license);
		return injector;
	}

	/** After a test: disposes the display with its shells and stops the injector's persistence */
	public static void close(final Display display, final Injector injector) {
		// The display may already be disposed; the shells go first, then the display.
		if (!display.isDisposed()) {
			Stream.of(display.getShells()).forEach(Shell::dispose);
			display.dispose();
		}
		// Persistence is stopped whether or not the display was still open.
		injector.getInstance(Initializer.class).stop();
	}

	/** The control and its children (depth first) of the type */
	public static <C> Stream<C> all(final Control control, final Class<C> type) {
		return Stream.concat(Stream.of(control).filter(type::isInstance).map(type::cast), control instanceof Composite c
				? Stream.of(c.getChildren()).flatMap(child -> all(child, type)) : Stream.empty());
	}

	/** The first of the control and its children (depth first) of the type that passes the test */
	public static <C extends Control> Optional<C> find(final Control control, final Class<C> type, final Predicate<C> test) {
		return all(control, type).filter(test).findFirst();
	}

	/** Presses the button with the label, which must be enabled, as a click does */
	public static void press(final Composite parent, final String label) {
		final Button button = find(parent, Button.class, b -> label.equals(b.getText())).orElseThrow(
				() -> new AssertionError("no button " + label + " in " + parent.getShell().getText()));
		// notifyListeners runs the listeners even on a disabled button, which a click would not;
		// this keeps a press honest.
		assertTrue(button.isEnabled(), label + " is enabled");
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Types into the visible text field bound to the property */
	public static void type(final Shell shell, final String property, final String text) {
		// Only visible fields count, so a hidden field with the same key is not typed into.
		final Text field = find(shell, Text.class, t -> property.equals(t.getData("org.eclipse.swtbot.widget.key"))
				&& t.isVisible()).orElseThrow(() -> new AssertionError("no field " + property));
		field.setText(text);
		field.notifyListeners(SWT.Modify, new Event());
	}
}
