/*
 * An assisted-inject factory creates a SettingsComposite for a given parent and SWT style, and the
 * injector supplies the other constructor arguments.
 */
package com.zennofen.gui.license;

import org.eclipse.swt.widgets.Composite;

public interface SettingsCompositeGuiFactory {
	public SettingsComposite createSettingsComposite(Composite parent, int style);
}
