/*
 * Callback for anything that reloads its shown data on request.
 */
package com.zennofen.gui;

public interface Refreshable {
	public void refresh();
}
