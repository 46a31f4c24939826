/*
 * Base for context-menu providers that add an "open mandate" item for a viewer cell. A subclass
 * maps the cell to its direct debit mandate; an empty cell or a null mandate yields no item.
 * Otherwise selecting the item passes the mandate found while the menu was built, with the menu's
 * shell, to the action, and then calls onClosePopup so subclasses can react.
 */
package com.zennofen.gui.menuitemprovider;

import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.gui.Messages;
import com.zennofen.gui.action.Action;
import com.zennofen.gui.domainobject.MenuItemProvider;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public abstract class OpenMandateMenuItemProvider implements MenuItemProvider {

	private final Action<DirectDebitMandate> action;

	public OpenMandateMenuItemProvider(Action<DirectDebitMandate> action) {
		this.action = action;
	}

	/**
	 * Returning null here means the cell has no mandate, and no menu item is made.
	 */
	protected abstract DirectDebitMandate getMandateByCell(ViewerCell cell); 
	
	protected void onClosePopup() {
		// to be implemented by derived classes
	}

	@Override
	public MenuItem getMenuItem(Menu parent, ViewerCell cell) {
		if (cell.getElement() == null) {
			return null;
		}
		
		final DirectDebitMandate mandate = getMandateByCell(cell);
		
		if (null == mandate) {
			return null;
		}

		final MenuItem item = new MenuItem(parent, SWT.PUSH);

		item.setText(Messages.BankStatements_openMandate);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The action runs before onClosePopup, so subclass clean-up sees the action's
				// result.
				action.perform(item.getParent().getShell(), mandate);
				onClosePopup();
			}
		});
		return item;
	}
}
