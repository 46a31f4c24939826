/*
 * GuiEvent that carries one credit transfer batch, fixed when the event is constructed.
 */
package com.zennofen.gui.events;

import com.zennofen.domain.CreditTransferBatch;

public class CreditTransferBatchOpenRequestEvent implements GuiEvent {

	public CreditTransferBatchOpenRequestEvent(CreditTransferBatch creditTransferBatch) {
		batch=creditTransferBatch;
	}

	/**
	 * Public and final, so readers access it directly and it cannot be reassigned.
	 */
	final public CreditTransferBatch batch;

}
