/*
 * JFace dialog that lets the user pick a reconciliation status from radio buttons. Each button
 * carries its ReconciliationStatus as widget data, and one shared listener copies the clicked
 * button's status into reconciliationStatus. The caller reads that field through
 * getReconciliationStatus after the dialog closes. Batch mode, which must be set before the dialog
 * area is created, omits RESCHEDULED and NONE. A status set before opening is applied to the
 * buttons once they exist.
 */
package com.zennofen.gui.reconciliation;

import com.zennofen.domain.ReconciliationStatus;
import com.zennofen.gui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public final class ReconcilationStatusSelectionDialog extends Dialog {

	/**
	 * Read only in createDialogArea, so changing it after the dialog is open has no effect.
	 */
	private boolean batchMode = false;
	/**
	 * Null means no status is chosen, and that is what the caller gets back if the user never
	 * clicks a radio button.
	 */
	private ReconciliationStatus reconciliationStatus = null;

	private Button radioOk;
	private Button radioReversed;
	private Button radioRescheduled;
	private Button radioReversedOk;
	private Button radioNone;
	/**
	 * Holds only the buttons that were created: three in batch mode and five otherwise. It stays
	 * empty until createDialogArea runs.
	 */
	private List<Button> buttons = new ArrayList<Button>();

	public ReconcilationStatusSelectionDialog(Shell parentShell) {
		super(parentShell);
	}

	public void setBatchMode(boolean batchMode) {
		this.batchMode = batchMode;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The cast relies on Dialog's default dialog area being laid out with a GridLayout.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 1;

		this.getShell().setText(Messages.ReconciliationStatusSelectionDialog_title_text);

		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button button = (Button) event.widget;
				ReconcilationStatusSelectionDialog.this.reconciliationStatus = (ReconciliationStatus) button.getData();
			}
		};

		Group radioGroup = new Group(container, SWT.SHADOW_IN);
		radioGroup.setText(Messages.Domain_CreditTransferInitiation_reconciliationStatus_text);
		radioGroup.setLayout(new FillLayout(SWT.VERTICAL));
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		radioGroup.setLayoutData(gd);
		radioOk = new Button(radioGroup, SWT.RADIO);
		radioOk.setText(Messages.Enum_ReconciliationStatus_OK_text);
		radioOk.setData(ReconciliationStatus.OK);
		radioOk.addSelectionListener(selectionListener);
		buttons.add(radioOk);
		radioReversed = new Button(radioGroup, SWT.RADIO);
		radioReversed.setText(Messages.Enum_ReconciliationStatus_REVERSED_text);
		radioReversed.setData(ReconciliationStatus.REVERSED);
		radioReversed.addSelectionListener(selectionListener);
		buttons.add(radioReversed);
		radioReversedOk = new Button(radioGroup, SWT.RADIO);
		radioReversedOk.setText(Messages.Enum_ReconciliationStatus_REVERSED_OK_text);
		radioReversedOk.setData(ReconciliationStatus.REVERSED_OK);
		radioReversedOk.addSelectionListener(selectionListener);
		buttons.add(radioReversedOk);
		if (!batchMode) {
			radioRescheduled = new Button(radioGroup, SWT.RADIO);
			radioRescheduled.setText(Messages.Enum_ReconciliationStatus_RESCHEDULED_text);
			radioRescheduled.setData(ReconciliationStatus.RESCHEDULED);
			radioRescheduled.addSelectionListener(selectionListener);
			buttons.add(radioRescheduled);
			radioNone = new Button(radioGroup, SWT.RADIO);
			radioNone.setText(Messages.Enum_ReconciliationStatus_NONE_text);
			radioNone.setData(ReconciliationStatus.NONE);
			radioNone.addSelectionListener(selectionListener);
			buttons.add(radioNone);
		}
		// Re-applies a status stored by an earlier setReconciliationStatus call, which found no
		// buttons to select at that time.
		setReconciliationStatus(reconciliationStatus); // initially set

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	public ReconciliationStatus getReconciliationStatus() {
		return reconciliationStatus;
	}

	public void setReconciliationStatus(ReconciliationStatus status) {
		reconciliationStatus = status;
		if (status == null)
			return;
		// Enum identity comparison picks the matching button. A status with no button, such as
		// NONE in batch mode, is still stored but leaves every radio unselected.
		buttons.stream().filter(b -> b.getData() == status).forEach(b -> b.setSelection(true));
	}
}
