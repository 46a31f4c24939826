/*
 * Edits a PeerBankAccountGroup with the generic editor, adds a member editor to the dialog area
 * and shows no cancel button.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.icons.Icons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PeerBankAccountGroupEditorDialog extends DomainObjectEditorDialog<PeerBankAccountGroup>
{

    public PeerBankAccountGroupEditorDialog(Shell parentShell, int style, PeerBankAccountGroup obj, Controller controller)
    {
        super(parentShell, style, obj, controller);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Set before the inherited button creation runs, so the flag is in place when the buttons
        // are built.
        setUseCancelButton(false);
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        // The member editor gets the group object directly, unlike the WritableValue used by the
        // account editors, and fills the container in both directions.
        Composite memberEditor = new PeerBankAccountGroupMemberEditor(container, SWT.NONE, controller, object, this);
        memberEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        getShell().setImages(new Image[] {Icons.zennofen_icon16, Icons.zennofen_icon32});
        
        // Same SWTBot key as the peer account editor, so tests can find this shell by class name.
        getShell().setData("org.eclipse.swtbot.widget.key", this.getClass().getCanonicalName()); //$NON-NLS-1$

        return container;
    }
}
