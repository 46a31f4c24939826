/*
 * Modal, resizable dialog that shows the given payment group templates in a
 * PaymentGroupInformationViewer. It sets its own title and icons and offers only an OK button. It
 * keeps only the controller and the list, which it passes to the viewer when its area is built.
 */
package com.zennofen.gui.batcheditor;

import com.zennofen.controller.Controller;
import com.zennofen.domain.PaymentGroupInformationModelTemplate;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public final class PaymentGroupInformationDialog extends Dialog {

	private Controller controller;
	private List<PaymentGroupInformationModelTemplate> groups;

	public PaymentGroupInformationDialog(Shell parentShell, Controller controller, List<PaymentGroupInformationModelTemplate> groups) {
		super(parentShell);
		this.controller = controller;
		this.groups = groups;
		// APPLICATION_MODAL blocks the application's other windows while the dialog is open.
		// RESIZE and MAX let the user enlarge the table.
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.MAX);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(AutoPackingDialog.getDefaultGridData());
		// The group list is handed to the viewer as given; the dialog itself neither filters nor
		// copies it.
		new PaymentGroupInformationViewer(container, controller, groups).setLayoutData(AutoPackingDialog.getDefaultGridData());
		getShell().setImages(new Image[] { Icons.zennofen_icon16, Icons.zennofen_icon32 });
		getShell().setText(Messages.PaymentGroupInformationDialog_title);
		return container;
	}

	@Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the only button and the default one, so Enter closes the dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

}
