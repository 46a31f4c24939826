/*
 * Creates a HelpComposite inside a given parent with SWT style bits.
 */
package com.zennofen.gui.help;

import org.eclipse.swt.widgets.Composite;

public interface HelpCompositeGuiFactory {
    HelpComposite createHelpComposite(Composite parent, int style);
}
