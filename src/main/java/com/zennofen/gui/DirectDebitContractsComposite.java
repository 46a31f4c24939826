/*
 * A main-window panel that lists direct debit contracts in a table, with buttons to create, edit
 * and delete them. The constructor stores the controller and then builds the component;
 * createContents makes the table from the contract DAO's list provider, and
 * createButtonsForButtonBar makes the three buttons. New first checks the contract count against
 * the feature manager's limit, then opens an editor on a fresh contract and refreshes the table.
 * Edit and Delete act on the table's current entry, and their enabled state is updated through
 * GuiUtils whenever the table's state changes.
 */
package com.zennofen.gui;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.listprovider.DomainObjectListProvider;

import jakarta.persistence.RollbackException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This class implements a direct debit composite. It shows and allows
 * modification of the list of direct debit contracts.
 */
public final class DirectDebitContractsComposite extends MainWindowComponent {

	private final Controller controller;

	private DomainObjectTableViewer<DirectDebitContract> domainObjectTableViewer;
	private Button btnEdit;
	private Button btnDelete;

	@AssistedInject
	private DirectDebitContractsComposite(final Controller c, @Assisted final Composite parent,
			@Assisted final int style) {
		super(parent, style);

		// The controller must be set before createComponent runs, because createContents and the
		// button listeners read it.
		this.controller = c;
		
		setLayout(new GridLayout(1, false));

		createComponent();
	}

	/**
	 * Returns false and shows an information message once the stored count has reached the limit.
	 * For example, with a limit of 5, a count of 5 blocks creation and a count of 4 allows it.
	 */
	private boolean isWithinLimits() {
		final int limit = controller.getFeatureManager().getDirectDebitContractLimit();
		if (controller.getDirectDebitContractDao().countAll() >= limit) {
			MessageDialog.openInformation(getShell(), Messages.DirectDebitContractsComposite_maximumReached_title,
					Messages.DirectDebitContractsComposite_maximumReached_text);
			return false;
		}
		return true;
	}

	@Override
	protected void checkSubclass() {

		/*
		 * This overrides the standard check of whether this class is derived so that it
		 * can be subclassed from an SWT widget.
		 */
	}

	@Override
	public void refresh() {
		// Delegates to the table viewer, which exists only after createContents has run.
		this.domainObjectTableViewer.refresh();
	}

	@Override
	protected String getHeaderLabel() {
		return Messages.ShortcutPanel_linkDirectDebitContracts_text;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite buttonBar) {
		final Button btnNewButton = new Button(buttonBar, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (!isWithinLimits()) {
					return;
				}
				// A new contract instance is edited in the dialog, and the table is refreshed
				// after open returns, whatever the outcome of the dialog.
				final DirectDebitContract directDebitContract = controller.getDirectDebitContractDao().newInstance();
				final DomainObjectEditorDialog<DirectDebitContract> dlg = new DomainObjectEditorDialog<>(
						getShell(), SWT.NONE, directDebitContract, controller);
				dlg.open();
				domainObjectTableViewer.refresh();
			}
		});
		btnNewButton.setText(Messages.DirectDebitContractsDialog_btnNewButton_text);

		this.btnEdit = new Button(buttonBar, SWT.NONE);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				domainObjectTableViewer.modifyCurrentTableEntry();
			}
		});
		btnEdit.setText(Messages.DirectDebitContractsDialog_btnEdit_text);

		this.btnDelete = new Button(buttonBar, SWT.NONE);
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				try {
					// RollbackException is caught before the general Exception, so a rolled-back
					// delete goes to the creditor-ID rollback handler and any other failure goes
					// to the default handler.
					domainObjectTableViewer.deleteCurrentTableEntry();
				} catch (RollbackException e1) {
					controller.getErrorMessageHandler().handleRollbackException_RemoveCreditorID(e1);
				} catch (Exception ex) {
					controller.getErrorMessageHandler().handleDefault(ex);
				}
			}
		});
		btnDelete.setText(Messages.DirectDebitContractsDialog_btnDelete_text);
	}

	@Override
	protected void createContents(final Composite parent) {
		final DomainObjectListProvider<DirectDebitContract> listProvider = controller.getDirectDebitContractDao()
				.getAll();

		this.domainObjectTableViewer = new DomainObjectTableViewer<>(parent, SWT.NONE, listProvider,
				DirectDebitContract.class, controller, null);
		final GridData gd = AutoPackingDialog.getDefaultGridData();
		// Starts from the shared default grid data and asks for a preferred table width of 700
		// pixels.
		gd.widthHint = 700;
		domainObjectTableViewer.setLayoutData(gd);
		domainObjectTableViewer.addDefaultDoubleClickListener();
		
		// Registers setButtonState so the Edit and Delete enablement follows the table's state.
		GuiUtils.bindButtonStateHandler(domainObjectTableViewer, this::setButtonState);
	}
	
	private void setButtonState() {
		// Only Edit and Delete are passed; the other button slots are given as null.
		GuiUtils.setButtonState(domainObjectTableViewer, btnEdit, btnDelete, null, null, null, false);
	}
}
