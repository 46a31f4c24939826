/*
 * Wraps a transaction history viewer in an auto-packing dialog that shows no Cancel button. The
 * filter, account value and refresh callback given at creation are handed unchanged to the viewer
 * factory when the dialog area is built.
 */
package com.zennofen.gui.history;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.TransactionHistoryView;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.Refreshable;

import java.util.function.Predicate;

import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TransactionHistoryViewerDialog extends AutoPackingDialog {

    private final TransactionHistoryViewGuiFactory transactionHistoryViewGuiFactory;
    private final Predicate<TransactionHistoryView> filter;
    private final Refreshable refresher;
    private WritableValue<PeerBankAccount> peerBankAccountWritableValue;

    @Inject
    public TransactionHistoryViewerDialog(TransactionHistoryViewGuiFactory transactionHistoryViewGuiFactory,
                                          @Assisted Shell parentShell,
                                          @Assisted Predicate<TransactionHistoryView> filter,
                                          @Assisted WritableValue<PeerBankAccount> peerBankAccountWritableValue,
                                          @Assisted Refreshable refresher) {
        super(parentShell);
        this.transactionHistoryViewGuiFactory = transactionHistoryViewGuiFactory;
        this.peerBankAccountWritableValue = peerBankAccountWritableValue;
        this.filter = filter;
        this.refresher = refresher;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // Passes false for showMandateActions, so the viewer's mandate button is hidden and its
        // mandate menu entry finds no mandate in this dialog.
        transactionHistoryViewGuiFactory.createTransactionHistoryViewer(container, SWT.NONE, peerBankAccountWritableValue, false, filter, refresher);
        return container;
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // Returning null for Cancel suppresses that button, while OK and any other ids are created
        // normally.
        if (id == IDialogConstants.CANCEL_ID) {
            return null;
        }
        return super.createButton(parent, id, label, defaultButton);
    }
}
