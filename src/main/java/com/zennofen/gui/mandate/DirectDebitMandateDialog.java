/*
 * Edits a direct debit mandate in the shared domain-object editor and adds a transaction-history
 * button to the advanced button bar. The debtor account is kept in an observable value that the
 * constructor fills and each refresh fills again. The button hands that value to the history
 * dialog, with a filter that keeps only direct debit initiations whose mandate id equals this
 * mandate's reference. Once the history dialog's open call returns, the dialog refreshes itself.
 */
package com.zennofen.gui.mandate;

import com.zennofen.controller.Controller;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.gui.Messages;
import com.zennofen.gui.Refreshable;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.history.TransactionHistoryViewerDialog;
import com.zennofen.gui.history.TransactionHistoryViewerDialogGuiFactory;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class DirectDebitMandateDialog extends DomainObjectEditorDialog<DirectDebitMandate> implements Refreshable {

	private final WritableValue<PeerBankAccount> peerBankAccount;

	public DirectDebitMandateDialog(Shell parentShell, int flags, DirectDebitMandate directDebitMandate, Controller controller) {
		super(parentShell, flags, directDebitMandate, controller);
		// The debtor is read from object on the next lines, so object must be set before that.
		object = directDebitMandate;
		peerBankAccount = new WritableValue<PeerBankAccount>();

		peerBankAccount.setValue(object.getDebtor());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		Button btnTxHistory = new Button(getButtonBarAdvanced(), SWT.PUSH);
		btnTxHistory.setText(Messages.PeerBankAccountEditor_transactionHistory_text);
		
		btnTxHistory.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{	
				
				// Without a debtor account there is no history to show, so the button does
				// nothing.
				if (peerBankAccount.getValue() == null) {
					return;
				}
				
				// show the transaction history dialog for the debtor account
				final TransactionHistoryViewerDialogGuiFactory transactionHistoryViewerDialogGuiFactory = controller.getInjector().getInstance(
						TransactionHistoryViewerDialogGuiFactory.class);				
				
				// select transaction which refer to the same mandate as the current mandate
				TransactionHistoryViewerDialog history = transactionHistoryViewerDialogGuiFactory.createTransactionHistoryViewerDialog(getShell(), tv -> {
					// Rows whose object is not a direct debit initiation are never shown, so the
					// cast below is safe from a ClassCastException.
					if (!(tv.getObject() instanceof DirectDebitInitiation)) {
						return false;
					}
					
					DirectDebitInitiation tx = (DirectDebitInitiation)tv.getObject();
					
					// StringUtils.equals counts two nulls as equal, so a mandate without a
					// reference matches initiations without a mandate id.
					return StringUtils.equals(object.getMandateReference(), tx.getMndtId());
				}, peerBankAccount, DirectDebitMandateDialog.this);
				
				history.open();
				
				// Refreshing here picks up changes made while the history dialog was open.
				DirectDebitMandateDialog.this.refresh();
			}
		});
	}
	
	@Override
	public void refresh() {
		super.refresh();
				
		// The debtor is read again so that the history button always uses the mandate's current
		// account.
		peerBankAccount.setValue(object.getDebtor());
	}
}
