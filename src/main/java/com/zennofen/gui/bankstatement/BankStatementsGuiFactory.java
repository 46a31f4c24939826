/*
 * Guice assisted-injection factory creating BankStatements from a parent composite and style.
 */
package com.zennofen.gui.bankstatement;

import org.eclipse.swt.widgets.Composite;

public interface BankStatementsGuiFactory {

	BankStatements createBankStatements(Composite parent, int style);
}
