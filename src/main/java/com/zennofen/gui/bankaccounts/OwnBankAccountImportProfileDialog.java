/*
 * Binds the generic bank-account import profile dialog to OwnBankAccountImportProfile, passing
 * every constructor argument through unchanged.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.OwnBankAccountImportProfile;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.listprovider.DomainObjectListProvider;

import org.eclipse.swt.widgets.Shell;

public class OwnBankAccountImportProfileDialog extends BankAccountImportProfileDialog<OwnBankAccountImportProfile>
{
    
    public OwnBankAccountImportProfileDialog(
        Shell parentShell,
        OwnBankAccountImportProfile profile,
        DomainObjectListProvider<OwnBankAccountImportProfile> allProfiles,
        Class<OwnBankAccountImportProfile> clazz,
        Class<? extends AbstractModelObject> targetClass,
        Controller controller,
        FileTypeDetector fileTypeDetector)
    {
        // The trailing false is fixed for every dialog of this type; callers such as
        // OwnBankAccounts.getImportProfileDialog pass a null profile.
        super(parentShell, profile, allProfiles, clazz, targetClass, controller, fileTypeDetector, false);
    }
    
    
    
}
