/*
 * Binds the generic bank account import profile dialog to PeerBankAccountImportProfile. It adds no
 * behaviour of its own.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.PeerBankAccountImportProfile;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.listprovider.DomainObjectListProvider;

import org.eclipse.swt.widgets.Shell;

public class PeerBankAccountImportProfileDialog extends BankAccountImportProfileDialog<PeerBankAccountImportProfile> {

	/**
	 * Every argument, including the profile list, target class, file type detector and unique-id
	 * flag, is forwarded unchanged to BankAccountImportProfileDialog.
	 */
	public PeerBankAccountImportProfileDialog(Shell parentShell, PeerBankAccountImportProfile profile, DomainObjectListProvider<PeerBankAccountImportProfile> allProfiles, Class<PeerBankAccountImportProfile> clazz, Class<? extends AbstractModelObject> targetClass, Controller controller,
			FileTypeDetector fileTypeDetector, boolean useUniqueId) {
		super(parentShell, profile, allProfiles, clazz, targetClass, controller, fileTypeDetector, useUniqueId);
	}

}
