/*
 * Callback registered with FileWatcher for a path and invoked when that path changes.
 */
package com.zennofen.gui.batcheditor;

public interface PathChangedListener {
	public void pathChanged();
}
