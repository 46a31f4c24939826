/*
 * GuiEvent that carries one direct debit batch, fixed when the event is constructed.
 */
package com.zennofen.gui.events;

import com.zennofen.domain.DirectDebitBatch;

public class DirectDebitBatchOpenRequestEvent implements GuiEvent {

	public DirectDebitBatchOpenRequestEvent(DirectDebitBatch directDebitBatch) {
		batch=directDebitBatch;
	}

	/**
	 * Public and final, so readers access it directly and it cannot be reassigned.
	 */
	final public DirectDebitBatch batch;

}
