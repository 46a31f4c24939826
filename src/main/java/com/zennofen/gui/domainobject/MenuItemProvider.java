package com.zennofen.gui.domainobject;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Adds an item for the table cell that the context menu was opened on, or none (null).
 */
@FunctionalInterface
public interface MenuItemProvider {

	MenuItem getMenuItem(Menu parent, ViewerCell cell);
}
