/*
 * Assisted-inject factory building the composite from a parent widget and SWT style.
 */
package com.zennofen.gui.batch;

import org.eclipse.swt.widgets.Composite;

public interface CreditTransferBatchesCompositeGuiFactory {
	
	CreditTransferBatchesComposite createCreditTransferBatchesComposite(Composite parent, int style);

}
