package com.zennofen.gui.events;

/**
 * Common base interface for gui events.
 */
public interface GuiEvent {

	//
	// GuiEvent is a marker interface only
	//
}
