package com.zennofen.gui;

import com.zennofen.domain.AbstractModelObject;

import java.util.List;

/**
 * Keeps the user's GUI preferences: the sort and column order of each table (by the model class it shows and a
 * context naming the table) and the view the main window opens with.
 */
public interface GuiPreferencesManager {

	/** The column a table is sorted by; direction 0 ascending, 1 descending. */
	class SortOrder {
		public final String property;
		public final int direction;

		public SortOrder(final String property, final int direction) {
			this.property = property;
			this.direction = direction;
		}
	}

	void saveSortOrder(Class<? extends AbstractModelObject> modelClass, String context, String property, int direction);

	SortOrder getSortOrder(Class<? extends AbstractModelObject> modelClass, String context);

	void saveDefaultMainWindowView(MainWindowView mainWindowView);

	MainWindowView getDefaultMainWindowView();

	void saveColumnOrder(Class<? extends AbstractModelObject> modelClass, String context, List<String> order);

	List<String> getColumnOrder(Class<? extends AbstractModelObject> modelClass, String context);
}
