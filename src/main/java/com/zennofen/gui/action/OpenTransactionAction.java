/*
 * Opens the generic domain-object editor on a credit transfer or direct debit initiation, calling
 * setEnabled(false) on it before open(); any other item, null included, is ignored.
 */
package com.zennofen.gui.action;

import com.zennofen.controller.Controller;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class OpenTransactionAction implements Action<Object> {
	private final Controller controller;

	public OpenTransactionAction(Controller controller) {
		this.controller= controller;
	}

	@Override
	public void perform(Shell shell, Object tx) {
		// The two branches repeat the same steps because the dialog's type parameter differs per
		// transaction kind.
		if(tx instanceof CreditTransferInitiation) {
			DomainObjectEditorDialog<CreditTransferInitiation> editor=
					new DomainObjectEditorDialog<CreditTransferInitiation>(shell, SWT.NULL,
							(CreditTransferInitiation) tx, controller);
			editor.setEnabled(false);
			editor.open();
		}
		else if(tx instanceof DirectDebitInitiation) {
			DomainObjectEditorDialog<DirectDebitInitiation> editor=
					new DomainObjectEditorDialog<DirectDebitInitiation>(shell, SWT.NULL,
							(DirectDebitInitiation) tx, controller);
			editor.setEnabled(false);
			editor.open();
		}
	}
}
