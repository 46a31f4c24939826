/*
 * Implements the dialog provider contract for any model object type without ever building a
 * dialog.
 */
package com.zennofen.gui.domainobject;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class DefaultDialogProvider<T extends AbstractModelObject> implements DialogProvider<T> {

	@Override
	public Dialog getDialog(Shell shell, T object, Controller controller) {
		// Arguments are ignored, and every caller gets null.
		return null;
	}

}
