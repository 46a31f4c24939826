package com.zennofen.views;

import com.zennofen.domain.AbstractModelObject;
import com.zennofen.gui.MainWindowView;

/**
 * The GUI preferences that the settings edit: the view the main window opens with.
 */
public class GuiPreferencesView extends AbstractModelObject {

	private MainWindowView defaultView;

	public MainWindowView getDefaultView() {
		return defaultView;
	}

	public void setDefaultView(final MainWindowView defaultView) {
		firePropertyChange("defaultView", this.defaultView, this.defaultView = defaultView);
	}
}
