/*
 * Edits a PeerBankAccount with the generic domain-object editor and adds a tab folder with three
 * tabs: mandates, groups and the account's transaction history. All three tab controls share the
 * observable pba and receive this dialog, so refresh() reaches them through a change of that
 * value. When multi-currency is enabled, an extra button opens a non-persisting dialog over a
 * PeerBankAccountAgtAddressView of the account.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.gui.MandateEditor;
import com.zennofen.gui.Messages;
import com.zennofen.gui.Refreshable;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.history.TransactionHistoryViewGuiFactory;
import com.zennofen.gui.history.TransactionHistoryViewer;
import com.zennofen.icons.Icons;
import com.zennofen.views.PeerBankAccountAgtAddressView;

import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class PeerBankAccountEditorDialog extends DomainObjectEditorDialog<PeerBankAccount> implements Refreshable
{
    private MandateEditor mandateEditor;
    private PeerBankAccountGroupsEditor pbaGroupEditor;
    /**
     * Observable holder of the edited account, read by the tab editors and by the agent address
     * view.
     */
    private WritableValue<PeerBankAccount> pba = new WritableValue<PeerBankAccount>();
    
    public PeerBankAccountEditorDialog(Shell parentShell, int style,
        PeerBankAccount obj, Controller controller)
    {
        super(parentShell, style, obj, controller);
        pba.setValue(obj);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        
        TabFolder tabFolder = new TabFolder(container, SWT.NONE);
        // The tab folder grabs the remaining space of the inherited container in both directions.
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        mandateEditor = new MandateEditor(tabFolder, SWT.NONE, controller, pba, this);
        mandateEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        TabItem mandatesTabItem = new TabItem(tabFolder, SWT.NONE);
        mandatesTabItem.setText(Messages.PeerBankAccountEditor_mandates_text);
        mandatesTabItem.setControl(mandateEditor);

        pbaGroupEditor = new PeerBankAccountGroupsEditor(tabFolder, SWT.NONE, controller, pba, this);
        pbaGroupEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        TabItem groupsTabItem = new TabItem(tabFolder, SWT.NONE);
        groupsTabItem.setText(Messages.PeerBankAccountEditor_grpGroups_text);
        groupsTabItem.setControl(pbaGroupEditor);

        TransactionHistoryViewer transactionHistory =
            controller.getInjector().getInstance(TransactionHistoryViewGuiFactory.class).createTransactionHistoryViewer(tabFolder, SWT.NONE, pba, true, txView -> true, this);
        transactionHistory.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        TabItem historyTabItem = new TabItem(tabFolder, SWT.NONE);
        historyTabItem.setText(Messages.PeerBankAccountEditor_transactionHistory_text);
        historyTabItem.setControl(transactionHistory);
        
        // Sets the application icons on the dialog shell.
        getShell().setImages(new Image[] {Icons.zennofen_icon16, Icons.zennofen_icon32});
        
        // SWTBot looks widgets up by this data key, so UI tests can find this shell by the class's
        // canonical name.
        getShell().setData("org.eclipse.swtbot.widget.key", this.getClass().getCanonicalName()); //$NON-NLS-1$
        
        return container;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        super.createButtonsForButtonBar(parent);
        
        // The agent address button exists only with the multi-currency feature.
        if(controller.getFeatureManager().isMultiCurrency())
        {
            Button btnAgtAddressDetails = new Button(getButtonBarAdvanced(), SWT.PUSH);
            btnAgtAddressDetails.setText(Messages.PeerBankAccountEditor_btnAgtAddress_text);
            btnAgtAddressDetails.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    PeerBankAccountAgtAddressView view = new PeerBankAccountAgtAddressView(pba.getValue());
                    DomainObjectEditorDialog<PeerBankAccountAgtAddressView> dlg = new DomainObjectEditorDialog<PeerBankAccountAgtAddressView>(getShell(), SWT.NONE, view, controller);
                    // Only a closing button is offered, and the dialog stores nothing itself;
                    // edits go to the view over the current account.
                    dlg.setUseCancelButton(false);
                    dlg.setPersistEntity(false);
                    dlg.open();
                }
            });
        }
    }
    
    @Override
    public void refresh()
    {
        // This follows the same placeholder-then-restore step as the own-account editor. Observers
        // of pba, including the three tabs, are notified of a change and end with object as the
        // value.
        pba.setValue(new PeerBankAccount());
        super.refresh();
        pba.setValue(object);
    }

}
