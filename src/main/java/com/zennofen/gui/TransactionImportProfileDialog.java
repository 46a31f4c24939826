/*
 * Import profile dialog for transactions that builds its own viewer variant and keeps a typed
 * reference to it. That reference lets callers read the viewer's choice of whether to import the
 * own-bank-account information. No file type detection is used, since the None detector is passed
 * up.
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.ImportProfile;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.listprovider.DomainObjectListProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class TransactionImportProfileDialog<T extends ImportProfile> extends ImportProfileDialog<T> {
	/**
	 * Set only in createViewer, so importObaInfo is usable only once the viewer has been built.
	 */
	private TransactionImportProfileViewer<T> specializedViewer;

	public TransactionImportProfileDialog(Shell parentShell, T profile, DomainObjectListProvider<T> allProfiles,
			Class<T> clazz, Class<? extends AbstractModelObject> targetClass, Controller controller) {
		super(parentShell, profile, allProfiles, clazz, targetClass, controller, new FileTypeDetector.None());
	}

	public boolean importObaInfo() {
		// Delegates to the viewer, which keeps the checkbox state after the widgets are gone.
		return specializedViewer.importObaInfo();
	}

	@Override
	protected void createViewer(Composite composite, T profile, DomainObjectListProvider<T> allProfiles, Class<T> clazz,
			Controller controller, FileTypeDetector fileTypeDetector) {
		specializedViewer = new TransactionImportProfileViewer<>(composite, SWT.NONE, profile, allProfiles, clazz,
				controller, fileTypeDetector);
		// The viewer is initialised before it is handed to the superclass through setViewer.
		specializedViewer.init();
		setViewer(specializedViewer);
	}
}
