/*
 * Creates the direct debit contracts panel from its two assisted constructor arguments, parent and
 * style.
 */
package com.zennofen.gui;

import org.eclipse.swt.widgets.Composite;

public interface DirectDebitContractsCompositeGuiFactory {

    DirectDebitContractsComposite createDirectDebitContractsComposite(Composite parent, int style);
}
