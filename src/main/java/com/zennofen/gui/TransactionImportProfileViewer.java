/*
 * Import profile viewer for transactions that adds a group with one checkbox. The checkbox chooses
 * whether own-bank-account information is imported with transactions. Its state is mirrored in a
 * plain field so it can still be read after the widgets are disposed. Each group-switch override
 * first sets the group's visibility and then hands over to the superclass.
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;
import com.zennofen.domain.ImportProfile;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.listprovider.DomainObjectListProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class TransactionImportProfileViewer<T extends ImportProfile> extends ImportProfileViewer<T> {
	private Group grpOba;
	/**
	 * Starts true to match the checkbox, which is created selected.
	 */
	private boolean importObaInfo = true;

	public TransactionImportProfileViewer(Composite parent, int style, T profile,
			DomainObjectListProvider<T> allProfiles, Class<T> clazz, Controller controller,
			FileTypeDetector fileTypeDetector) {
		super(parent, style, profile, allProfiles, clazz, controller, fileTypeDetector);
	}

	@Override
	protected void createObjectSpecificWidgets() {
		grpOba = new Group(this, SWT.NONE);
		grpOba.setText(Messages.TransactionImportProfileViewer_ownBankAccountLabel_text);
		grpOba.setLayout(new GridLayout(1, false));
		grpOba.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// The group starts hidden, and only the group-switch overrides below change its
		// visibility.
		grpOba.setVisible(false);

		final Button btnImportOba = new Button(grpOba, SWT.CHECK);
		btnImportOba.setText(Messages.TransactionImportProfileViewer_importObaInTx_text);
		btnImportOba.setSelection(true);
		btnImportOba.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each toggle copies the checkbox state into the field.
				importObaInfo = btnImportOba.getSelection();
			}
		});
	}

	@Override
	protected void hideAllGroups() {
		// Passes true here, while the Excel and CSV cases pass false, and then delegates to the
		// superclass.
		setVisibility(grpOba, true);
		super.hideAllGroups();
	}

	@Override
	protected void showExcelGroups() {
		setVisibility(grpOba, false);
		super.showExcelGroups();
	}

	@Override
	protected void showCsvGroups() {
		setVisibility(grpOba, false);
		super.showCsvGroups();
	}

	public boolean importObaInfo() {
		return importObaInfo;
	}
}
