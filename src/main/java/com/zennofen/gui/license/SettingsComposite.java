/*
 * Edits the application settings and the GUI preferences in two editors on one panel, and tracks
 * whether either has unsaved changes. Property change listeners on the edited objects set a dirty
 * flag and enable the Save button. save writes only the side that changed, and reset reloads both
 * from storage. When either flag is set, preventNavigationExit asks the user to save, discard or
 * stay. createContents builds the editors and the button, and every later step relies on the
 * fields it fills.
 */
package com.zennofen.gui.license;

import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.gui.GuiPreferencesManager;
import com.zennofen.gui.MainWindowComponent;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DomainObjectEditor;
import com.zennofen.gui.help.HelpComposite;
import com.zennofen.views.GuiPreferencesView;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public final class SettingsComposite extends MainWindowComponent {

	private final Controller controller;
	/**
	 * This is replaced on every load and merge, so always assign it through
	 * setApplicationSettings, which attaches the change listener to each new instance.
	 */
	private ApplicationSettings applicationSettings;
	private GuiPreferencesView guiPreferences;
	/**
	 * These are dirty flags, and Save is enabled exactly while at least one of them is true.
	 */
	private boolean settingsChanged;
	private boolean guiPreferencesChanged;
	private ApplicationSettingsDao applicationSettingsDao;
	private GuiPreferencesManager guiPreferencesManager;
	private DomainObjectEditor<ApplicationSettings> applicationSettingsEditor;
	private DomainObjectEditor<GuiPreferencesView> guiPreferencesEditor;
	private Button btnSave;

	/**
	 * Create the composite.
	 */
	@AssistedInject
	private SettingsComposite(Controller controller, ApplicationSettingsDao applicationSettingsDao, Provider<GuiPreferencesManager> guiPreferencesManagerProvider, @Assisted Composite parent, @Assisted int style) {
		super(parent, style);

		this.settingsChanged = false;
		this.guiPreferencesChanged = false;
		this.controller = controller;
		this.applicationSettingsDao = applicationSettingsDao;
		// The manager is taken from the provider once here; later code checks it for null before
		// it builds or resets the preferences editor.
		this.guiPreferencesManager = guiPreferencesManagerProvider.get();
		setLayout(new GridLayout(1, false));

		createComponent();
	}

	@Override
	protected String getHeaderLabel() {
		return Messages.ShortcutPanel_linkSettings_text;
	}

	@Override
	protected void createContents(Composite parent) {
		createSettingsGroup(parent);
		refresh();
	}

	/**
	 * Create contents of the settings group.
	 */
	private Composite createSettingsGroup(Composite parent) {
		final Composite group = new Composite(parent, SWT.NONE);
		{
			// Since this is 0, the margin lines below leave the margins as they are; with 1, a
			// marginWidth of 5 would become 5 + 1*5 = 10.
			int extraNesting = 0;

			GridLayout innerWrapperLayout = new GridLayout(1, false);
			group.setLayout(innerWrapperLayout);
			GridData innerWrapperLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			group.setLayoutData(innerWrapperLayoutData);

			// keep the group no wider than a help tab
			group.addListener(SWT.Resize, (e) -> {
				final Point size = group.getSize();
				// Only the width is clamped, to at most HelpComposite.TAB_WIDTH, and the height is
				// kept as laid out.
				group.setSize(Math.min(HelpComposite.TAB_WIDTH, size.x), size.y);
			});
			innerWrapperLayout.marginWidth += extraNesting * innerWrapperLayout.marginWidth;
			innerWrapperLayout.marginHeight += extraNesting * innerWrapperLayout.marginHeight;
		}

		// The settings are loaded before the editor is built, so the editor works on the instance
		// that carries the listener. btnSave is still null at this point, which is why that
		// listener checks for null.
		setApplicationSettings(controller.getApplicationSettingsDao().getApplicationSettings(false));
		applicationSettingsEditor = new DomainObjectEditor<ApplicationSettings>(group, SWT.NONE, applicationSettings, controller,
				null);

		if (null != guiPreferencesManager) {
			guiPreferencesEditor = new DomainObjectEditor<GuiPreferencesView>(group, SWT.NONE, createGuiPreferences(), controller,
					null);
		}
		// This is cleared once both editors exist, so the panel starts with no unsaved application
		// settings; guiPreferencesChanged is not touched here.
		settingsChanged = false;

		{
			btnSave = new Button(group, SWT.PUSH);
			btnSave.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent selectionEvent) {
					save();
				}
			});
			btnSave.setText(Messages.SettingsComposite_btnSave_text);
			btnSave.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
			// The button starts enabled only if a flag is already set once the editors are built.
			btnSave.setEnabled(settingsChanged || guiPreferencesChanged);
		}
		return group;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean preventNavigationExit() {
		// A true result keeps the user on this panel, and false lets the navigation go ahead.
		if (settingsChanged || guiPreferencesChanged) {
			MessageDialog dlg = new MessageDialog(getShell(), Messages.SettingsComposite_settingsChanged_title, null,
					Messages.SettingsComposite_settingsChanged_text, MessageDialog.QUESTION_WITH_CANCEL,
					new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL },
					0);
			// The indexes follow the label array: 0 (Yes) saves, 1 (No) discards through reset, 2
			// (Cancel) stays. Any other result falls through to return true.
			switch (dlg.open()) {
			case 0:
				save();
				return false;

			case 1:
				reset();
				return false;

			case 2:
				return true;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * merge returns the instance to keep, and setApplicationSettings stores it and attaches a
	 * listener. The editor is then pointed at it so later edits reach the merged object. From the
	 * preferences, only the default view is persisted.
	 */
	private void save() {
		if (settingsChanged) {
			setApplicationSettings(applicationSettingsDao.merge(applicationSettings));
			applicationSettingsEditor.setObject(applicationSettings);
			settingsChanged = false;
		}
		if (guiPreferencesChanged) {
			guiPreferencesManager.saveDefaultMainWindowView(guiPreferences.getDefaultView());
			guiPreferencesChanged = false;
		}
		btnSave.setEnabled(false);
	}

	private void reset() {
		// Clearing the entity manager detaches the edited entity before the settings are loaded
		// again from the DAO.
		controller.getEntityManager().clear();
		setApplicationSettings(controller.getApplicationSettingsDao().getApplicationSettings(false));
		applicationSettingsEditor.setObject(applicationSettings);
		settingsChanged = false;
		if (null != guiPreferencesManager) {
			guiPreferencesEditor.setObject(createGuiPreferences());
			guiPreferencesChanged = false;
		}

		btnSave.setEnabled(false);
	}

	/**
	 * Each call replaces the guiPreferences field, so save always reads the instance that the
	 * editor currently shows. This needs a non-null guiPreferencesManager.
	 */
	private GuiPreferencesView createGuiPreferences() {
		guiPreferences = new GuiPreferencesView();
		guiPreferences.setDefaultView(guiPreferencesManager.getDefaultMainWindowView());
		guiPreferences.addPropertyChangeListener(listener -> {
			guiPreferencesChanged = true;
			btnSave.setEnabled(true);
		});
		return guiPreferences;
	}

	/**
	 * The null check on btnSave is needed because the first call happens in createSettingsGroup,
	 * before the button exists.
	 */
	private void setApplicationSettings(ApplicationSettings applicationSettings) {
		this.applicationSettings = applicationSettings;
		this.applicationSettings.addPropertyChangeListener(listener -> {
			settingsChanged = true;
			if (null != btnSave) {
				btnSave.setEnabled(true);
			}
		});
	}

}
