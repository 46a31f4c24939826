/*
 * Assisted-injection factory whose two arguments become the composite's @Assisted parent and
 * style.
 */
package com.zennofen.gui.batch;

import org.eclipse.swt.widgets.Composite;

public interface DirectDebitBatchesCompositeGuiFactory {
	DirectDebitBatchesComposite createDirectDebitBatchesComposite(Composite parent, int style);
}
