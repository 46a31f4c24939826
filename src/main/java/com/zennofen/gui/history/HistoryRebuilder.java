/*
 * Runs the service's history rebuild for a list of peer bank accounts in a cancellable JFace
 * progress dialog, advancing the monitor from the service's progress callback. A cancel is only
 * logged, while any other failure is logged and shown as a generic error. Afterwards the entity
 * manager is cleared and the shared cache evicted.
 */
package com.zennofen.gui.history;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.gui.Messages;
import com.zennofen.service.PeerBankAccountService;

import jakarta.persistence.EntityManager;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When called, rebuilds the history of peer bank accounts
 */
public class HistoryRebuilder {
    private static final Logger log = LoggerFactory.getLogger(HistoryRebuilder.class);
    private final PeerBankAccountDao peerBankAccountDao;
    private final PeerBankAccountService peerBankAccountService;
    private final ApplicationSettingsDao applicationSettingsDao;
    private final Provider<EntityManager> entityManagerProvider;

    @Inject
    public HistoryRebuilder(PeerBankAccountDao peerBankAccountDao,
                            PeerBankAccountService peerBankAccountService,
                            ApplicationSettingsDao applicationSettingsDao,
                            Provider<EntityManager> entityManagerProvider) {
        this.peerBankAccountDao = peerBankAccountDao;
        this.peerBankAccountService = peerBankAccountService;
        this.applicationSettingsDao = applicationSettingsDao;
        this.entityManagerProvider = entityManagerProvider;
    }

    /**
     * Blocks until the dialog closes; an InterruptedException from the dialog run reaches the
     * caller, though the finally block still clears the persistence state.
     */
    public void run(Shell parent, List<PeerBankAccount> peerBankAccounts) throws InterruptedException {
        log.info("Rebuilding history...");
        ProgressMonitorDialog dlg = new ProgressMonitorDialog(parent);
        try {
            // The first true forks the work onto a non-UI thread, and the second true enables the
            // dialog's Cancel button.
            dlg.run(true, true, monitor -> {
                monitor.beginTask(Messages.MainWindow_rebuildingTransactionHistory, peerBankAccounts.size());
                try {
                    peerBankAccountService.rebuildHistory(peerBankAccounts, worked -> {
                        monitor.worked(worked);
                        // Cancel is checked only when the service reports progress, so it takes
                        // effect at the service's next callback.
                        if (monitor.isCanceled())
                            throw new OperationCanceledException();
                    });
                } catch (Exception e1) {
                    // This also wraps the OperationCanceledException thrown by the callback, since
                    // it is an Exception, so the catch below tells the two cases apart by the
                    // cause.
                    throw new InvocationTargetException(e1);
                }
                monitor.done();
            });
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof OperationCanceledException) {
                log.info("Rebuilding of transaction history cancelled by user");
            } else {
                log.error("Cannot rebuild history", e);
                MessageDialog.openError(parent, Messages.TransactionHistoryViewer_rebuildHistory,
                        Messages.ErrorMessageHandlerGui_unhandledError_text);
            }
        } finally {
            entityManagerProvider.get().clear();
            // Evicting the second-level cache as well as clearing the context makes later queries
            // read the rebuilt rows from the database.
            entityManagerProvider.get().getEntityManagerFactory().getCache().evictAll();
            log.info("Rebuilding history done");
        }
    }
}
