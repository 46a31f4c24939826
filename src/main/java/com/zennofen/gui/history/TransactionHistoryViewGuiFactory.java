/*
 * Creates a TransactionHistoryViewer in a parent composite for the account held in a
 * WritableValue. It takes a mandate-actions flag, a row filter and a refresh callback, in the same
 * order as the viewer's assisted constructor parameters.
 */
package com.zennofen.gui.history;

import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.TransactionHistoryView;
import com.zennofen.gui.Refreshable;

import java.util.function.Predicate;

import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.swt.widgets.Composite;

public interface TransactionHistoryViewGuiFactory {
    public TransactionHistoryViewer createTransactionHistoryViewer(
            Composite parent,
            int style,
            WritableValue<PeerBankAccount> peerBankAccount,
            boolean showMandateActions,
            Predicate<TransactionHistoryView> filter,
            Refreshable refresher);
}
