/*
 * Opens the generic domain-object editor dialog on a direct debit mandate, parented to the given
 * shell with no style bits and handed the controller.
 */
package com.zennofen.gui.action;

import com.zennofen.controller.Controller;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class OpenMandateAction implements Action<DirectDebitMandate> {
	private final Controller controller;

	public OpenMandateAction(Controller controller) {
		this.controller= controller;
	}

	@Override
	public void perform(Shell shell, DirectDebitMandate mandate) {
		DomainObjectEditorDialog<DirectDebitMandate> editor=
				new DomainObjectEditorDialog<DirectDebitMandate>(shell, SWT.NULL, mandate,
						controller);
		editor.open();
	}
}
