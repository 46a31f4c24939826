/*
 * Assisted-inject factory that builds DirectDebitMandatesComposite from a parent and a style, with
 * Guice supplying the rest.
 */
package com.zennofen.gui;

import org.eclipse.swt.widgets.Composite;

public interface DirectDebitMandatesCompositeGuiFactory {
	public DirectDebitMandatesComposite createDirectDebitMandatesComposite(Composite parent, int style);
}
