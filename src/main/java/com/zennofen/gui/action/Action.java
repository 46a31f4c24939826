/*
 * Callback that performs an operation on one item, with a Shell to parent any dialogs.
 */
package com.zennofen.gui.action;

import org.eclipse.swt.widgets.Shell;

public interface Action<T> {
	public void perform(Shell shell, T item);
}
