package com.zennofen.gui.domainobject;

import com.zennofen.controller.Controller;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Gives the dialog that edits an object of a table; null for the default editor dialog.
 */
@FunctionalInterface
public interface DialogProvider<T> {

	/**
	 * A null result makes the table open its default editor dialog instead.
	 */
	Dialog getDialog(Shell shell, T object, Controller controller);
}
