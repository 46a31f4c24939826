/*
 * GuiEvent with no fields or data; its type alone is the signal.
 */
package com.zennofen.gui.events;

public class CreditTransferBatchesChangedEvent implements GuiEvent {

	public CreditTransferBatchesChangedEvent() {
	}

}
