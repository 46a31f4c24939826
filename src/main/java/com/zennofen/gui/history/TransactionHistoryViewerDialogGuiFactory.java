/*
 * Creates a TransactionHistoryViewerDialog from a parent shell, a row filter, the WritableValue
 * holding the account and a refresh callback. The parameter order matches the dialog constructor's
 * assisted parameters.
 */
package com.zennofen.gui.history;

import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.TransactionHistoryView;
import com.zennofen.gui.Refreshable;

import java.util.function.Predicate;

import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.swt.widgets.Shell;

public interface TransactionHistoryViewerDialogGuiFactory {
    public TransactionHistoryViewerDialog createTransactionHistoryViewerDialog(
            Shell parentShell,
            Predicate<TransactionHistoryView> filter,
            WritableValue<PeerBankAccount> peerBankAccountWritableValue,
            Refreshable refresher);
}
