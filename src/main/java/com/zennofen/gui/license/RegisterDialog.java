/*
 * Wraps RegisterComposite in an OK/Cancel dialog that closes only when registration succeeds.
 * While the dialog is open, a display-wide key filter lets Ctrl+L import a license from a file
 * instead. The filter is added in createDialogArea and removed in close, so every path that closes
 * the dialog has to go through close.
 */
package com.zennofen.gui.license;

import com.google.inject.Injector;
import com.zennofen.dao.LicenseDao;
import com.zennofen.domain.License;
import com.zennofen.gui.FileDialogDelegator;
import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;
import com.zennofen.license.LicenseManager;
import com.zennofen.license.update.ZennofenWsClient;
import com.zennofen.service.UpdateService;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterDialog extends Dialog {

	private static final Logger log = LoggerFactory.getLogger(RegisterDialog.class);

	private RegisterComposite registerComposite;

	private final LicenseDao licenseDao;
	private final UpdateService updateService;
	private final ZennofenWsClient wsClient;
	private final boolean restartRequired;
	private final boolean overwrite;

	/**
	 * Package-visible; it is non-null exactly while the filter is installed, which lets close
	 * remove the filter only once.
	 */
	Listener licenseHotKeyListener;

	private Injector injector;

	public RegisterDialog(Shell parentShell, LicenseDao licenseDao, UpdateService updateService, ZennofenWsClient wsClient, Injector injector, boolean restartRequired, boolean overwrite) {
		super(parentShell);
		this.licenseDao = licenseDao;
		this.updateService = updateService;
		this.wsClient = wsClient;
		this.injector = injector;
		this.restartRequired = restartRequired;
		this.overwrite = overwrite;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		// The composite exists only after this runs, so isRestartRequired must not be called
		// before the dialog area is created.
		registerComposite = new RegisterComposite(container, SWT.NONE, this.licenseDao, this.updateService, this.wsClient, this.injector, this.restartRequired, this.overwrite);
		registerComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Ctrl+L imports a license from a local file
		licenseHotKeyListener = new Listener() {
			public void handleEvent(Event event) {
				// The filter sees key-down events for every shell on the display, not only this
				// dialog's, while Ctrl is held with the L key.
				if ((event.stateMask & SWT.CTRL) == SWT.CTRL && event.keyCode == 'l') {
                    try {
                        FileDialogDelegator dlg = new FileDialogDelegator(getShell());
                        dlg.setFilterExtensions(new String[]{"*.lic"});
                        String selected = dlg.open();
                        if (selected != null) {
                            File licFile = new File(selected);
                            License lic = LicenseManager.fromFile(licFile);
                            // Same acceptance rules as registerProduct, a valid signature and no
                            // server serial; unlike that path, this one replaces any stored
                            // license whatever the overwrite flag says.
                            if (lic.verify()) {
                                if (StringUtils.isEmpty(lic.getServerSerial())) {
                                    lic.setId(1L); // the standalone license is stored with id 1
                                    licenseDao.merge(lic);
                                    close();
                                } else {
                                    MessageDialog.openError(getShell(), Messages.LicenseDialog_clientLicense_title, Messages.LicenseDialog_clientLicense_text);
                                }
                            } else {
                                MessageDialog.openError(getShell(), Messages.LicenseDialog_invalidLicense_title, Messages.LicenseDialog_invalidLicense_text);
                            }
                        }
                    } catch (Exception ex) {
                        // Errors reading or parsing the file are only logged, and the dialog stays
                        // open with no message.
                        log.error("Exception in RegisterDialog", ex); //$NON-NLS-1$
                    }
				}
			}
		};
		
		// Because this is a display filter rather than a shell listener, it keeps firing after the
		// dialog is gone unless close removes it.
		getShell().getDisplay().addFilter(SWT.KeyDown, licenseHotKeyListener);
		
		return container;
	}

	@Override
	protected void okPressed() {
		// A failed registration keeps the dialog open for another attempt.
		if (registerComposite.registerProduct()) {
			close();
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		// The shell icons and title are set here, once the button bar is built.
		getShell().setImages(new Image[] { Icons.zennofen_icon16, Icons.zennofen_icon32 });
		getShell().setText(Messages.RegisterDialog_title);
	}

	@Override
	public boolean close() {
		// Checking and then clearing the field means repeated calls to close remove the filter
		// only once.
		if (licenseHotKeyListener != null) {
			getShell().getDisplay().removeFilter(SWT.KeyDown, licenseHotKeyListener);
			licenseHotKeyListener = null;
		}
		return super.close();
	}

	/**
	 * Delegates to the composite created in createDialogArea.
	 */
	public boolean isRestartRequired() {
		return registerComposite.isRestartRequired();
	}

}
