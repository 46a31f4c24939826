package com.zennofen.gui.events;

/**
 * Event that signifies that scheduled tasks have been modified.
 */
public class ScheduledTasksModifiedEvent {

	/**
	 * Holds no state, and the class does not implement GuiEvent.
	 */
	public ScheduledTasksModifiedEvent() {
	}

}
