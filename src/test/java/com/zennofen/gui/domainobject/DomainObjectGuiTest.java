/*
 * Tests the generic editor dialog, table viewer and property visibility against a freshly migrated
 * Derby database in a temporary directory. Each test gets a Controller from a Guice injector built
 * from the database's JPA module, the database module, a feature module for an ULTIMATE licence
 * and GUI preferences stored in the same directory. Widgets are driven without an event loop:
 * listeners are notified directly, and controls are located by searching the widget tree. Teardown
 * disposes the shell, and with it every dialog and table made on it, before stopping the
 * Initializer.
 */
package com.zennofen.gui.domainobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.zennofen.controller.Controller;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.DirectDebitContractDao;
import com.zennofen.database.DatabaseModule;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.License;
import com.zennofen.domain.PeerBankAccountImportProfile;
import com.zennofen.gui.BeanGui;
import com.zennofen.gui.GuiPreferencesManagerImpl;
import com.zennofen.gui.GuiPreferencesModule;
import com.zennofen.gui.Messages;
import com.zennofen.license.AbstractFeatureModule;
import com.zennofen.license.FeatureManager;
import com.zennofen.license.Product;

import jakarta.persistence.EntityManager;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor dialog, the table and the visible properties on a migrated database, with an unsigned licence's features */
class DomainObjectGuiTest {

	/**
	 * The test accepts this creditor identifier as valid, and the dialog enables OK for it; the
	 * other identifiers used below are refused or flagged.
	 */
	private static final String CREDITOR_ID = "DE98ZZZ09999999999";

	/**
	 * JUnit makes a new directory for each test, so every test starts with an empty database and
	 * no saved table sort.
	 */
	@TempDir
	Path dataDir;

	/**
	 * Kept so that close can stop the Initializer taken from the same injector.
	 */
	private Initializer initializer;
	private Controller controller;
	private DirectDebitContractDao dao;
	/**
	 * Parent of every dialog and viewer the tests create.
	 */
	private Shell shell;

	@BeforeEach
	void open() throws Exception {
		// The schema is migrated first, and then the same database's JPA module is handed to the
		// injector.
		final DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dataDir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		final License license = new License();
		license.setProduct(Product.ULTIMATE);
		controller = Guice.createInjector(db.getJpaPersistModule(), new DatabaseModule(db), AbstractFeatureModule.of(license),
				new GuiPreferencesModule(dataDir.toFile(), GuiPreferencesManagerImpl.class)).getInstance(Controller.class);
		initializer = controller.getInjector().getInstance(Initializer.class);
		dao = controller.getDirectDebitContractDao();
		// Made on the default display, the one whose realm the dialog test runs in.
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		shell.dispose();
		initializer.stop();
	}

	/**
	 * The DAO creates the instance and merge returns the persisted copy, so callers read the
	 * generated id from the returned object rather than from the argument.
	 */
	private DirectDebitContract store(final String name, final String creditorId) {
		final DirectDebitContract contract = dao.newInstance();
		contract.setCreditorId(creditorId);
		contract.setName(name);
		return dao.merge(contract);
	}

	/**
	 * Depth-first search that returns the first match in child order, or null. A control matches
	 * if it has the requested type and either its SWTBot widget key data equals key or, for a
	 * Button only, its label does. OK_LABEL therefore finds the button by its text, and
	 * "creditorId" finds the field by its key.
	 */
	private static <C extends Control> C find(final Control control, final Class<C> type, final String key) {
		if (type.isInstance(control) && (key.equals(control.getData("org.eclipse.swtbot.widget.key")) || key.equals(
				control instanceof Button b ? b.getText() : null))) {
			return type.cast(control);
		}
		return control instanceof Composite c ? Stream.of(c.getChildren()).map(child -> find(child, type, key))
				.filter(found -> null != found).findFirst().orElse(null) : null;
	}

	@Test
	void editorDialogSavesValidInputOnOk() {
		final long id = store("Old name", CREDITOR_ID).getId();
		// The dialog edits the object as read back through the DAO, not the copy returned by
		// store.
		final DirectDebitContract stored = dao.findAll().get(0);
		// Data binding needs a default realm, so the dialog's bindings are created inside this
		// block on the display's realm.
		Realm.runWithDefault(DisplayRealm.getRealm(Display.getDefault()), () -> {
			final DomainObjectEditorDialog<DirectDebitContract> dialog = new DomainObjectEditorDialog<>(shell, SWT.NONE, stored,
					controller);
			// Without this, open would run its own event loop until the dialog closed and the test
			// would never continue.
			dialog.setBlockOnOpen(false);
			dialog.open();
			final Button ok = find(dialog.getShell(), Button.class, IDialogConstants.OK_LABEL);
			final Text creditorId = find(dialog.getShell(), Text.class, "creditorId");
			assertTrue(ok.isEnabled());
			// A refused creditor identifier both disables OK and paints the field with the
			// viewer's INVALID colour.
			creditorId.setText("DE00ZZZ09999999999");
			assertFalse(ok.isEnabled(), "a wrong creditor identifier is refused");
			assertEquals(DomainObjectTableViewer.INVALID, creditorId.getBackground());
			creditorId.setText(CREDITOR_ID);
			find(dialog.getShell(), Text.class, "name").setText("New name");
			assertTrue(ok.isEnabled());
			// Simulates the click, which closes the dialog with OK and saves the edits.
			ok.notifyListeners(SWT.Selection, new Event());
			assertEquals(Window.OK, dialog.getReturnCode());

			// The text field writes through to the object while the dialog is open, as the next
			// assertion shows; Cancel puts the name back to its value when the dialog opened.
			final DomainObjectEditorDialog<DirectDebitContract> cancelled = new DomainObjectEditorDialog<>(shell, SWT.NONE,
					dialog.getObject(), controller);
			cancelled.setBlockOnOpen(false);
			cancelled.open();
			find(cancelled.getShell(), Text.class, "name").setText("Dropped");
			assertEquals("Dropped", cancelled.getObject().getName());
			find(cancelled.getShell(), Button.class, IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, new Event());
			assertEquals("New name", cancelled.getObject().getName());
		});
		final EntityManager em = controller.getEntityManager();
		// Clearing the context and evicting the shared cache makes the finds below read from the
		// database, which proves the OK click stored the change.
		em.clear();
		em.getEntityManagerFactory().getCache().evictAll();
		assertEquals("New name", em.find(DirectDebitContract.class, id).getName());
		assertEquals(CREDITOR_ID, em.find(DirectDebitContract.class, id).getCreditorId());
	}

	@Test
	void visiblePropertiesFollowTheLicencesFeatures() {
		// Uses the controller's feature manager, built from the ULTIMATE licence: uniqueId is
		// shown, while agtName and separator are hidden. A manager on a blank License hides
		// uniqueId.
		final BeanGui<PeerBankAccountImportProfile> gui = new BeanGui<>(controller.getFeatureManager());
		final List<String> visible = gui.getVisibleProperties(new PeerBankAccountImportProfile());
		assertTrue(visible.containsAll(List.of("name", "iban", "uniqueId")), visible::toString);
		assertFalse(visible.contains("agtName") || visible.contains("separator"), visible::toString);
		final List<String> demo = new BeanGui<PeerBankAccountImportProfile>(new FeatureManager(new License()))
				.getVisibleProperties(new PeerBankAccountImportProfile());
		assertFalse(demo.contains("uniqueId"), demo::toString);
	}

	@Test
	void tableListsSortsValidatesAndDeletesStoredObjects() {
		store("Alpha", CREDITOR_ID);
		store("Bad", "NL69ZZZ123456780000");
		// The last argument validates each row; here only the contract named Bad gets an error
		// status.
		final DomainObjectTableViewer<DirectDebitContract> viewer = new DomainObjectTableViewer<>(shell, SWT.NONE, dao.getAll(),
				DirectDebitContract.class, controller, c -> "Bad".equals(c.getName()) ? ValidationStatus.error("bad")
						: ValidationStatus.ok());
		final Table table = viewer.getTableViewer().getTable();
		assertEquals(2, table.getItemCount());
		// Column headers show the translated property name, and each column carries the property
		// name as its data.
		assertTrue(Stream.of(table.getColumns()).anyMatch(c -> Messages.getTranslation(DirectDebitContract.class, "creditorId")
				.equals(c.getText())));
		final TableColumn nameColumn = Stream.of(table.getColumns()).filter(c -> "name".equals(c.getData())).findFirst().orElseThrow();
		nameColumn.notifyListeners(SWT.Selection, new Event()); // ascending, then descending: kept in the GUI preferences
		// With the second click the sort is descending, so "Bad" sorts before "Alpha" and becomes
		// the first row.
		nameColumn.notifyListeners(SWT.Selection, new Event());
		final int name = List.of(table.getColumns()).indexOf(nameColumn);
		assertEquals("Bad", table.getItem(0).getText(name));
		// A new viewer over the same data takes its sort from the GUI preferences saved by the
		// clicks: name column, SWT.DOWN, Bad first.
		final Table again = new DomainObjectTableViewer<>(shell, SWT.NONE, dao.getAll(), DirectDebitContract.class, controller,
				c -> ValidationStatus.ok()).getTableViewer().getTable();
		assertEquals(List.of("name", SWT.DOWN, "Bad"), List.of(again.getSortColumn().getData(), again.getSortDirection(),
				again.getItem(0).getText(name)), "the sort of the GUI preferences");
		// Bad, which has an error status, gets a background of its own, while the valid Alpha row
		// keeps the table's background.
		assertNotNull(table.getItem(0).getBackground());
		assertEquals(table.getBackground(), table.getItem(1).getBackground());

		// Row 0 is Bad after the sort, so Bad is the contract deleted.
		viewer.getTableViewer().getTable().setSelection(0);
		viewer.deleteList(viewer.getSelection());
		// readAndDispatch returns false once the event queue is empty, which ends the loop.
		while (Display.getDefault().readAndDispatch()) {
			// runs the refresh after deleting
		}
		assertEquals(1, table.getItemCount());
		// The delete also reached the database, not only the table.
		assertEquals("Alpha", dao.findAll().get(0).getName());
	}
}
