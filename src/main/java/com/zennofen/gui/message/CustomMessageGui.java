/*
 * Keeps a shell, a message list and a controller, and opens a new CustomMessageDialog over them on
 * each open call. blockOnOpen is false unless it is set, and it decides whether open waits until
 * the dialog is closed.
 */
package com.zennofen.gui.message;

import com.zennofen.controller.Controller;
import com.zennofen.domain.Message;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class CustomMessageGui
{
	private final Shell shell;
	private List<Message> messages;
	private Controller controller;
	
	private boolean blockOnOpen = false;
	
	protected Shell getShell()
	{
		return shell;
	}

	public CustomMessageGui(Shell shell, List<Message> messages, Controller controller)
	{
		this.shell = shell;
		this.messages = messages;
		this.controller = controller;
	}
	
	public void open() {
		final CustomMessageDialog dlg = new CustomMessageDialog(getShell(), messages, controller);
		dlg.setBlockOnOpen(blockOnOpen);
		dlg.open();
	}
	
	public void setBlockOnOpen(boolean blockOnOpen) {
		this.blockOnOpen = blockOnOpen;
	}

}
