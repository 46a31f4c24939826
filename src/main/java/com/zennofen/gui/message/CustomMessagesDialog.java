/*
 * Resizable, primary-modal dialog listing all messages. Because setBlockOnOpen(false) is called,
 * open returns at once. createDialogArea fetches the messages from MessageDao as views for
 * Message's default locale. It fills the area with a CustomMessages table, whose rows open single
 * messages. The button bar holds only OK.
 */
package com.zennofen.gui.message;

import com.zennofen.controller.Controller;
import com.zennofen.dao.MessageDao;
import com.zennofen.domain.Message;
import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public final class CustomMessagesDialog extends Dialog
{
	private Controller controller;

	public CustomMessagesDialog(Shell parentShell, Controller controller)
	{
		super(parentShell);
		this.controller = controller;
		// PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
		setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE | SWT.PRIMARY_MODAL);
		setBlockOnOpen(false);
	}

	/**
	 * Create the dialog area.
	 *
	 * @param parent The parent container.
	 * @return The contents of the dialog area.
	 */

	@Override
	protected Control createDialogArea(final Composite parent)
	{
		final Composite container = (Composite)super.createDialogArea(parent);

		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		// The fetch runs once, when the dialog area is built; the FillLayout lets the table take
		// up the whole container.
		new CustomMessages(container, SWT.NONE, controller, controller.getInjector().getInstance(MessageDao.class).getAllAsViewForLanguage(Message.getDefaultLocale()));

		getShell().setImages(new Image[] {Icons.zennofen_icon16, Icons.zennofen_icon32});
		getShell().setText(Messages.Domain_Message_text);
		return container;
	}

	/**
	 * Only OK is created, as the default button, in place of the base dialog's OK and Cancel pair.
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite parent)
	{
		// create OK button
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
