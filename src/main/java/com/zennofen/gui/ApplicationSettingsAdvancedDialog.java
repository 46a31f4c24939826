/*
 * Shows a modal dialog whose only action is removing the stored license after the user confirms.
 * The constructor fixes the shell style. createDialogArea builds a single push button whose
 * listener asks for confirmation, deletes the license through the data access object, and then
 * closes the whole display unless the controller is in test mode. createButton drops the Cancel
 * button, so the button bar keeps only what JFace creates for the other ids.
 */
package com.zennofen.gui;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.LicenseDao;
import com.zennofen.domain.License;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationSettingsAdvancedDialog extends Dialog {

	/**
	 * This field holds the license data access object.
	 */
	public final LicenseDao licenseDao;

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * @wbp.parser.constructor
	 */
	@AssistedInject
	private ApplicationSettingsAdvancedDialog(final LicenseDao ldao, @Assisted final Shell parent,
			@Assisted final int style) {
		super(parent);
		licenseDao = ldao;

		// Replaces the default JFace shell style: PRIMARY_MODAL blocks input to the parent shell,
		// and MAX, CLOSE, TITLE and RESIZE give a resizable window with a title bar and close box.
		setShellStyle(SWT.PRIMARY_MODAL | SWT.MAX | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);

		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);
		composite.setLayout(new GridLayout());

		// JFace's standard dialog area is created inside the outer composite, and the remove
		// button is placed in that inner area, which is also the returned control.
		final Composite container = (Composite) super.createDialogArea(composite);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout());

		final Button btnRemoveLicense = new Button(container, SWT.PUSH);
		btnRemoveLicense.setText(Messages.LicenseComposite_removeLicense);
		btnRemoveLicense.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final boolean decision = MessageDialog.openConfirm(getShell(),
						Messages.LicenseComposite_removeLicense_title, Messages.LicenseComposite_removeLicense_text);
				if (!decision) {
					return;
				}

				try {
					// Fetches the current license, passes it through merge, and removes the
					// instance that merge returns rather than the one originally fetched.
					licenseDao.removeGeneric(licenseDao.merge(licenseDao.getLicense()));
					if (!Controller.isInTestMode()) {

						// Closing the Display ends the whole SWT user interface, not just this
						// dialog; the step is skipped in test mode so the test run keeps its
						// display.
						getShell().getDisplay().close();
					}
				} catch (final Exception e1) {
					// A failed removal is only logged; the dialog stays open and the user sees no
					// error message.
					log.error("Cannot remove license", e1);
				}
			}
		});

		return container;
	}

	// override method to suppress the cancel button
	@Override
	protected Button createButton(final Composite parent, final int id, final String label,
			final boolean defaultButton) {
		// overrides the second button (cancel button)
		if (id == IDialogConstants.CANCEL_ID) {
			// Returning null without calling super means no Cancel button is created, so the
			// dialog is dismissed by OK or by the title bar close box.
			return null;
		}
		return super.createButton(parent, id, label, defaultButton);
	}
}
