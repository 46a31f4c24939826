package com.zennofen.gui.events;

/**
 * An event that indicates that the scheduled tasks composite needs to refresh itself.
 */
public class ScheduledTasksCompositeRefreshRequestEvent {

	/**
	 * Holds no state, and the class does not implement GuiEvent.
	 */
	public ScheduledTasksCompositeRefreshRequestEvent() {
	}

}
