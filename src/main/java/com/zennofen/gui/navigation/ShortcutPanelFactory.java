/*
 * Assisted-inject factory where create supplies ShortcutPanel's parent and style.
 */
package com.zennofen.gui.navigation;

import java.io.IOException;

import org.eclipse.swt.widgets.Composite;

public interface ShortcutPanelFactory {
	ShortcutPanel create( Composite parent, int style ) throws IOException;
}
