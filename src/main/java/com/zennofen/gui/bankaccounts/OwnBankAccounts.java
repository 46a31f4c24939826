/*
 * Lists own bank accounts on the shared BankAccounts panel and supplies the type-specific pieces
 * it asks for: DAOs, the import and export profile dialogs, the importer service, defaults for new
 * accounts and the licensed account limit. Editing a row, through the dialog provider or a double
 * click, opens an OwnBankAccountEditorDialog. Deletion goes through OwnBankAccountService, which
 * can report that accounts are still used by scheduled tasks. In that case the user is asked
 * whether to force removal, and a ScheduledTasksModifiedEvent is then posted on the event bus.
 */
package com.zennofen.gui.bankaccounts;

import com.google.common.eventbus.EventBus;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.GenericDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.OwnBankAccountImportProfileDao;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.OwnBankAccountImportProfile;
import com.zennofen.gui.ExportProfileDialog;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DialogProvider;
import com.zennofen.gui.domainobject.DoubleClickListener;
import com.zennofen.gui.events.ScheduledTasksModifiedEvent;
import com.zennofen.importer.OwnBankAccountFileTypeDetector;
import com.zennofen.license.FeatureManager;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.BankAccountImporter;
import com.zennofen.service.OwnBankAccountImporter;
import com.zennofen.service.OwnBankAccountService;

import iso.std.iso._20022.tech.xsd.pain_001_001.ChargeBearerType1Code;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class OwnBankAccounts extends BankAccounts<OwnBankAccount, OwnBankAccountImportProfile>
{

    private final OwnBankAccountService ownBankAccountService;
    private final EventBus eventBus;
    private final FeatureManager featureManager;

    /**
     * Built by Guice through OwnBankAccountsGuiFactory: the injector supplies the services, and
     * the factory call supplies parent, style and listProvider.
     */
    @AssistedInject
    private OwnBankAccounts(Controller c,
        OwnBankAccountService ownBankAccountService,
        EventBus eventBus,
        FeatureManager featureManager,
        @Assisted Composite parent,
        @Assisted int style,
        @Assisted DomainObjectListProvider<OwnBankAccount> listProvider)
    {
        super(parent, style, c, listProvider);
        // init() runs before the fields below are assigned, so code it reaches cannot rely on
        // eventBus, ownBankAccountService or featureManager yet.
        super.init();
        this.eventBus = eventBus;
        this.ownBankAccountService = ownBankAccountService;
        this.featureManager = featureManager;

        // the dialog to be opened when a single bank account is edited
        final DialogProvider<OwnBankAccount> dlgProvider = (shell, object, controller) -> getDomainObjectEditorDialog(shell, object);
        // The same provider goes to this panel and to its viewer, so both open an
        // OwnBankAccountEditorDialog; the provider's own controller argument is not used.
        setDialogProvider(dlgProvider);
        viewer.setDialogProvider(dlgProvider);
        // Lets a double click on a table row open the editor.
        viewer.getTableViewer().addDoubleClickListener(new DoubleClickListener(viewer));
    }

    private Dialog getDomainObjectEditorDialog(Shell shell, OwnBankAccount object)
    {
        // The dialog is parented on this panel's shell, not on the shell argument.
        return new OwnBankAccountEditorDialog(getShell(), SWT.NONE, object, controller);
    }

    @Override
    protected String getHeaderLabel()
    {
        return Messages.ShortcutPanel_linkOwnBankAccounts_text;
    }

    @Override
    public GenericDao<OwnBankAccount> getBankAccountDao()
    {
        return controller.getOwnBankAccountDao();
    }

    @Override
    protected boolean isWithinLimit()
    {
        // Example: with a limit of 5 and 5 stored accounts, the user is told the maximum is
        // reached and false is returned; with 4 stored, the result is true.
        int limit = controller.getFeatureManager().getOwnBankAccountLimit();
        if(controller.getOwnBankAccountDao().countAll() >= limit)
        {
            MessageDialog.openInformation(getShell(), Messages.OwnBankAccounts_maximumReached_title, Messages.OwnBankAccounts_maximumReached_text);
            return false;
        }
        return true;
    }

    @Override
    protected ExportProfileDialog<OwnBankAccountImportProfile> getExportProfileDialog(OwnBankAccountImportProfile defaultProfile)
    {
        // Offers every stored own-account import profile for export, with defaultProfile
        // preselected.
        return new ExportProfileDialog<OwnBankAccountImportProfile>(
                getShell(),
                defaultProfile,
                controller.getInjector().getInstance(OwnBankAccountImportProfileDao.class).getAll(),
                OwnBankAccountImportProfile.class,
                OwnBankAccount.class,
                controller);
    }

    @Override
    protected Collection<OwnBankAccount> findAllBankAccounts()
    {
        return controller.getInjector().getInstance(OwnBankAccountDao.class).findAll();
    }

    @Override
    protected OwnBankAccountImportProfile getDefaultImportProfile()
    {
        return new OwnBankAccountImportProfile();
    }

    @Override
    protected Class<OwnBankAccount> getTargetClass()
    {
        return OwnBankAccount.class;
    }

    @Override
    protected BankAccountImporter<OwnBankAccount, OwnBankAccountImportProfile> getBankAccountImporterService()
    {
        return controller.getInjector().getInstance(OwnBankAccountImporter.class);
    }

    @Override
    protected BankAccountImportProfileDialog<OwnBankAccountImportProfile> getImportProfileDialog()
    {
        // No profile is preselected; the dialog gets the list of all own-account profiles and a
        // detector for own-account file types.
        OwnBankAccountImportProfileDialog dlg =
            new OwnBankAccountImportProfileDialog(getShell(),
                null,
                findAllBankAccountImportProfiles(),
                OwnBankAccountImportProfile.class,
                OwnBankAccount.class,
                controller,
                new OwnBankAccountFileTypeDetector());

        // The file filters come from fields of the base panel.
        dlg.setFilterExtensions(filterExtensions);
        dlg.setFilterNames(filterNames);
        return dlg;
    }

    @Override
    protected DomainObjectListProvider<OwnBankAccountImportProfile> findAllBankAccountImportProfiles()
    {
        return controller.getInjector().getInstance(OwnBankAccountImportProfileDao.class).getAll();
    }

    @Override
    protected boolean isShowImportExport()
    {
        // Import and export controls appear only when the feature manager allows them for own
        // accounts.
        return controller.getInjector().getInstance(FeatureManager.class).canImportAndExportOwnBankAccounts();
    }

    @Override
    protected Class<OwnBankAccount> getBankAccountType()
    {
        return OwnBankAccount.class;
    }
    
    @Override
    protected void removeBankAccount(OwnBankAccount oba) throws Exception
    {
        // Merges oba first and removes the instance that merge returns rather than oba itself.
        getBankAccountDao().removeGeneric(getBankAccountDao().merge(oba));
    }
    
    @Override
    protected void deleteList(List<OwnBankAccount> list) throws Exception
    {
        // The first call passes false for force; any result other than HAS_SCHEDULED_TASKS ends
        // the method here.
        OwnBankAccountService.RemoveOwnBankAccountsResult removeOwnBankAccountsResult = ownBankAccountService.removeOwnBankAccounts(list, false);
        if (removeOwnBankAccountsResult == OwnBankAccountService.RemoveOwnBankAccountsResult.HAS_SCHEDULED_TASKS)
        {
            AtomicReference<Boolean> force = new AtomicReference<>();
            // syncExec runs the question on the display thread and waits for the answer, which the
            // AtomicReference carries out of the lambda.
            getDisplay().syncExec(() -> 
            {
                force.set(MessageDialog.openQuestion(
                    getShell(), 
                    Messages.OwnBankAccounts_ownBankAccountUsedInTask_title, 
                    Messages.OwnBankAccounts_ownBankAccountUsedInTask_text));
            });
            if (force.get())
            {
                // Repeats the removal with force set to true.
                ownBankAccountService.removeOwnBankAccounts(list, true);
                // Posted later on the display thread, telling subscribers that scheduled tasks
                // have changed.
                getDisplay().asyncExec(() -> eventBus.post(new ScheduledTasksModifiedEvent()));
            }
        }
    }



    @Override
    protected void fillDefaults(OwnBankAccount ba)
    {
        // With multi-currency, the application's default charge bearer is used, falling back to
        // SHAR when none is set; otherwise SHAR is always used.
        if (featureManager.isMultiCurrency())
        {
            ChargeBearerType1Code chargeBearer = controller.getApplicationSettingsDao().getApplicationSettings().getDefaultCtChargeBearer();
            if (null == chargeBearer)
            {
                chargeBearer = ChargeBearerType1Code.SHAR;
            }
            ba.setDefaultCtChargeBearer(chargeBearer);
        }
        else
        {
            ba.setDefaultCtChargeBearer(ChargeBearerType1Code.SHAR);
        }
    }

}
