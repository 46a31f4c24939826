/*
 * Edits a single OwnBankAccount through the generic domain-object editor and adds two actions to
 * its advanced button bar. A limits button edits a bean copy of the account's TransactionLimits.
 * On OK it writes the copy back and merges the account through OwnBankAccountDao. The advanced
 * action shows an OwnBankAccountAdvancedView over the account. ownBankAccount mirrors the
 * inherited object, so the advanced view and refresh() work from one observable.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.TransactionLimits;
import com.zennofen.gui.Messages;
import com.zennofen.gui.Refreshable;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.views.OwnBankAccountAdvancedView;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public final class OwnBankAccountEditorDialog extends DomainObjectEditorDialog<OwnBankAccount> implements Refreshable
{
    /**
     * Holds the same account as object; refresh() briefly replaces it so that observers are told
     * of a change.
     */
    private WritableValue<OwnBankAccount> ownBankAccount = new WritableValue<OwnBankAccount>();
    
    public OwnBankAccountEditorDialog(Shell parentShell, int style, OwnBankAccount obj, Controller controller)
    {
        super(parentShell, style, obj, controller);
        ownBankAccount.setValue(obj);
        // Enables the advanced button set; onAdvancedPressed below handles its action.
        setUseAdvancedButton(true);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        return super.createDialogArea(parent);
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        super.createButtonsForButtonBar(parent);
        
        Button btnLimits = new Button(getButtonBarAdvanced(), SWT.PUSH);
        btnLimits.setText(Messages.OwnBankAccountEditorDialog_btnLimits_text);
        btnLimits.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                TransactionLimits limitsObj;
                try
                {
                    // Works on a bean copy so that cancelling the limits dialog leaves the
                    // account's own limits object untouched; if copying fails, the click does
                    // nothing further.
                    limitsObj = (TransactionLimits) BeanUtils.cloneBean(object.getTransactionLimits());
                }
                catch(IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e1)
                {
                    e1.printStackTrace();
                    return;
                }
                DomainObjectEditorDialog<TransactionLimits> limitsDlg = new DomainObjectEditorDialog<TransactionLimits>(getShell(), SWT.NONE, limitsObj, controller);
                // The limits dialog stores nothing itself; the copy reaches storage only through
                // the account merge below.
                limitsDlg.setPersistEntity(false);
                if(Dialog.OK == limitsDlg.open())
                {
                    // OK pressed, so store the cloned limits object in our zennofen bank account
                    object.setTransactionLimits(limitsObj);
                    // Writes the account with its new limits through the DAO at once.
                    controller.getInjector().getInstance(OwnBankAccountDao.class).merge(object);
                }
                
                // in any case, refresh the controls, in case something has changed inside the OwnBankAccount object
                refresh();
            }
        });
    }
    
    @Override
    public void refresh()
    {
        // Setting a fresh placeholder and then restoring object makes observers of ownBankAccount
        // see the value change, even when object is the same instance as before.
        ownBankAccount.setValue(new OwnBankAccount());
        super.refresh();
        ownBankAccount.setValue(object);
    }
    
    protected void onAdvancedPressed()
    {
        OwnBankAccountAdvancedView view = new OwnBankAccountAdvancedView(ownBankAccount.getValue());
        DomainObjectEditorDialog<OwnBankAccountAdvancedView> dlg = new DomainObjectEditorDialog<OwnBankAccountAdvancedView>(getShell(), SWT.NONE, view, controller);
        // With persistence off, this dialog does not store the view, and its return code is
        // ignored.
        dlg.setPersistEntity(false);
        dlg.open();
    }
    
    
}
