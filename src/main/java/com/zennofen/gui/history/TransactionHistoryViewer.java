/*
 * Shows every direct debit and credit transfer transaction of the peer bank account held in a
 * WritableValue as one table, newest execution date first, narrowed by a caller-supplied
 * predicate. The list provider rebuilds the rows from the account on each call, and a value-change
 * listener refreshes the table whenever the account is swapped. Buttons, context menu entries and
 * double-click open the selected transaction, its batch or its direct debit mandate through shared
 * actions, and after each one the caller's Refreshable is invoked. A rebuild button runs
 * HistoryRebuilder for the current account and then refreshes the caller.
 */
package com.zennofen.gui.history;

import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.TransactionHistoryView;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.Messages;
import com.zennofen.gui.Refreshable;
import com.zennofen.gui.action.OpenBatchAction;
import com.zennofen.gui.action.OpenMandateAction;
import com.zennofen.gui.action.OpenTransactionAction;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.menuitemprovider.OpenBatchMenuItemProvider;
import com.zennofen.gui.menuitemprovider.OpenMandateMenuItemProvider;
import com.zennofen.gui.menuitemprovider.OpenTxMenuItemProvider;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TransactionHistoryViewer extends Composite {
	private static final Logger log = LoggerFactory.getLogger(TransactionHistoryViewer.class);
	/**
	 * Builds the rows from the current account each time it is called; the table viewer receives
	 * it at construction.
	 */
	private final DomainObjectListProvider<TransactionHistoryView> listProvider;
	private final DomainObjectTableViewer<TransactionHistoryView> tableViewer;
	private final WritableValue<PeerBankAccount> peerBankAccount;
	/**
	 * When false, the Open Mandate button is hidden and the mandate context menu entry finds no
	 * mandate.
	 */
	private final boolean showMandateActions;
	private final Controller controller;
    /**
     * The caller's callback, run after every open action and after a history rebuild so that views
     * outside this table can reload too.
     */
    private final Refreshable refresher;
    /**
     * These actions are created once per viewer and shared by the buttons and the context menu,
     * except the batch menu entry, which builds its own action.
     */
    private final OpenTransactionAction openTransactionAction;
    private final OpenBatchAction openBatchAction;
    private final OpenMandateAction openMandateAction;
    private final DirectDebitMandateDao directDebitMandateDao;

	/**
	 * The parameters after the two injected services match, in order, the arguments of
	 * TransactionHistoryViewGuiFactory.createTransactionHistoryViewer.
	 */
	@AssistedInject
	private TransactionHistoryViewer(Controller controller,
			DirectDebitMandateDao directDebitMandateDao,
			@Assisted Composite parent, @Assisted int style,
			@Assisted WritableValue<PeerBankAccount> peerBankAccount,
			@Assisted boolean showMandateActions,
            @Assisted Predicate<TransactionHistoryView> filter,
            @Assisted Refreshable refresher) {
		super(parent, style);

		this.controller = controller;
        this.directDebitMandateDao = directDebitMandateDao;
		this.peerBankAccount = peerBankAccount;
		this.showMandateActions = showMandateActions;
		this.refresher = refresher;

		openTransactionAction = new OpenTransactionAction(controller);
		openBatchAction = new OpenBatchAction(controller);
		openMandateAction = new OpenMandateAction(controller);

		// Any change to the account value refreshes the table so that it shows the new account's
		// transactions.
		peerBankAccount.addValueChangeListener(event -> refresh());

		this.listProvider = () -> {
			// With no account set, the table gets an empty list rather than null.
			if (null == this.peerBankAccount.getValue())
				return new ArrayList<>();

            List<TransactionHistoryView> txViewList = new ArrayList<>();

            // Load all direct debit transactions
            Set<DirectDebitInitiation> directDebitTxs = peerBankAccount.getValue().getDirectDebitTransactions();
            txViewList.addAll(directDebitTxs.stream().map(e -> new TransactionHistoryView(e)).collect(Collectors.toList()));

            // Load all credit transfer transactions
            Set<CreditTransferInitiation> creditTransferTxs = peerBankAccount.getValue().getCreditTransferTransactions();
            txViewList.addAll(creditTransferTxs.stream().map(e -> new TransactionHistoryView(e)).collect(Collectors.toList()));

            // Newest execution date first, those without one last
            txViewList.sort((o1, o2) -> {
                // When both rows have a date, the arguments are swapped so that a later date
                // compares as smaller and sorts first.
                if (o1.getExecutionDate() != null && o2.getExecutionDate() != null) {
                    return o2.getExecutionDate().compareTo(o1.getExecutionDate());
                }
                // When at least one date is missing, Boolean.compare(false, true) is -1, so a
                // dated row precedes an undated one; two undated rows compare as 0 and keep their
                // order because List.sort is stable.
                return Boolean.compare(o1.getExecutionDate() == null, o2.getExecutionDate() == null);
            });

            // The filter runs after sorting, so the rows it keeps stay in date order.
            return txViewList.stream().filter(filter).collect(Collectors.toList());
        };

		GridLayout gridLayout = new GridLayout(1, false);
		this.setLayout(gridLayout);

		Group grp = new Group(this, SWT.NONE);
		grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grp.setText(Messages.PeerBankAccountEditor_transactionHistory_text);
		grp.setLayout(new GridLayout(1, false));

		tableViewer = new DomainObjectTableViewer<>(
                grp,
                SWT.CHECK,
                listProvider,
                TransactionHistoryView.class,
                controller,
                null,
                null,
                false,
                true
        );

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// This is the preferred table height in pixels; the grid data still lets the table grow to
		// fill the group.
		gridData.heightHint = 260;
		tableViewer.setLayoutData(gridData);

        // Must run after tableViewer is assigned, because the menu providers and the double-click
        // listener attach to it.
        addContextMenuItems();

        // Create buttons wrapper
        Composite compositeButtonWrapper = new Composite(grp, SWT.NONE);
        // Two columns hold the left-aligned open buttons and the right-aligned rebuild button, and
        // both columns grab spare width.
        gridLayout = new GridLayout(2, false);
        compositeButtonWrapper.setLayout(gridLayout);
        compositeButtonWrapper.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));

        // Left buttons
        Composite compositeButtons = new Composite(compositeButtonWrapper, SWT.NONE);
        compositeButtons.setLayout(new RowLayout(SWT.HORIZONTAL));
        compositeButtons.setLayoutData(new GridData(SWT.LEFT, SWT.DEFAULT, true, false));

        // Right buttons
        Composite compositeRightButtons = new Composite(compositeButtonWrapper, SWT.NONE);
        compositeRightButtons.setLayout(new RowLayout(SWT.HORIZONTAL | SWT.RIGHT));
        compositeRightButtons.setLayoutData(new GridData(SWT.RIGHT, SWT.DEFAULT, true, false));

		Button btnOpenTx = new Button(compositeButtons, SWT.NONE);
		btnOpenTx.setText(Messages.BankStatements_openTransaction);
		btnOpenTx.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				viewSelectedTransaction();
			}
		});

		Button btnOpenBatch = new Button(compositeButtons, SWT.NONE);
		btnOpenBatch.setText(Messages.BankStatements_openBatch);
		btnOpenBatch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Does nothing when no element is selected; the batch action is passed the
				// transaction itself rather than a batch.
				TransactionHistoryView element = tableViewer.getSelectedElement();
				if (null == element || null == element.getObject())
					return;

				openBatchAction.perform(getShell(), element.getObject());

				refresher.refresh();
			}
		});

		Button btnOpenMandate = new Button(compositeButtons, SWT.NONE);
		btnOpenMandate.setText(Messages.BankStatements_openMandate);
		btnOpenMandate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				TransactionHistoryView element = tableViewer.getSelectedElement();
				if (null == element || null == element.getObject())
					return;

				if (!(element.getObject() instanceof DirectDebitInitiation))
					return;

				DirectDebitInitiation tx = (DirectDebitInitiation)element.getObject();
		    	// The mandate is looked up by the transaction's mandate reference, and a
		    	// transaction whose mandate is not stored opens nothing.
		    	DirectDebitMandate mandate = directDebitMandateDao.getByMandateReference(tx.getMndtId());
		    	if (null == mandate)
		    	    return;

                openMandateAction.perform(getShell(), mandate);

                refresher.refresh();

            }
		});

		if (!showMandateActions) {
			// The button is only hidden, so it keeps its place in the row layout.
			btnOpenMandate.setVisible(false);
		}

        // Rebuild History
        Button btnRebuildHistory = new Button(compositeRightButtons, SWT.NONE);
        btnRebuildHistory.setText(Messages.TransactionHistoryViewer_rebuildHistory);
        btnRebuildHistory.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                try {
                    // The rebuilder is fetched from the controller's injector on each click.
                    HistoryRebuilder rebuilder = controller.getInjector().getInstance(HistoryRebuilder.class);
                    // Rebuilds only this viewer's account, wrapped in a one-element list.
                    rebuilder.run(getShell(), Lists.newArrayList(peerBankAccount.getValue()));
                } catch (InterruptedException e) {
                    log.error("History rebuild for single bank account did not finish", e);
                } finally {
                    // Refreshes the caller even when the rebuild is interrupted; cancel and other
                    // errors are already handled inside run.
                    refresher.refresh();
                }
            }
        });

		// Recomputes button state from the table selection: all three buttons start disabled and
		// are enabled only when exactly one transaction is selected.
		GuiUtils.bindButtonStateHandler(tableViewer, () -> {
			btnOpenBatch.setEnabled(false);
			btnOpenTx.setEnabled(false);
			btnOpenMandate.setEnabled(false);

			List<TransactionHistoryView> elements = tableViewer.getSelection();
			if (elements.size() != 1)
				return;

            TransactionHistoryView element = elements.get(0);
            if (null == element || null == element.getObject())
                return;

            // A direct debit enables Open Transaction, enables Open Mandate when its mandate
            // reference resolves to a stored mandate, and enables Open Batch when it has a batch.
            // For a credit transfer the mandate button stays off.
            if (element.getObject() instanceof DirectDebitInitiation) {
                btnOpenTx.setEnabled(true);
                DirectDebitInitiation ddi = (DirectDebitInitiation)element.getObject();
                if (directDebitMandateDao.getByMandateReference(ddi.getMndtId()) != null) {
                    btnOpenMandate.setEnabled(true);
                }
                if (ddi.getBatch() != null) {
                    btnOpenBatch.setEnabled(true);
                }
            } else if (element.getObject() instanceof CreditTransferInitiation) {
                btnOpenTx.setEnabled(true);
                CreditTransferInitiation cti = (CreditTransferInitiation)element.getObject();
                if (cti.getBatch() != null) {
                    btnOpenBatch.setEnabled(true);
                }
            }
		});
	}

	/**
	 * Shared by the Open Transaction button and the table's double-click; opens the selected
	 * transaction and then refreshes the caller.
	 */
	private void viewSelectedTransaction() {
		TransactionHistoryView element = tableViewer.getSelectedElement();
		if (null == element || null == element.getObject())
		    return;

        openTransactionAction.perform(getShell(), element.getObject());

        refresher.refresh();
	}

	private void addContextMenuItems() {
        // Returns the row's underlying transaction for the transaction and batch menu entries; any
        // other object type throws IllegalArgumentException.
        Function<ViewerCell, Object> getTransactionByCellFunc = (cell) -> {
            TransactionHistoryView view = (TransactionHistoryView) cell.getElement();
            AbstractModelObject obj = view.getObject();
            if (obj instanceof DirectDebitInitiation)
                return obj;
            else if (obj instanceof CreditTransferInitiation)
                return obj;
            throw new IllegalArgumentException("Underlying object must be DirectDebitInitiation or CreditTransferInitiation");
        };

        // Each menu provider calls the caller's Refreshable when its popup closes, just as the
        // buttons do.
        tableViewer.addContextMenuItemProvider(new OpenTxMenuItemProvider(openTransactionAction) {
            @Override
            protected Object getTransactionByCell(ViewerCell cell) {
                return getTransactionByCellFunc.apply(cell);
            }

            @Override
            protected void onClosePopup() {
                refresher.refresh();
            }
        });

        tableViewer.addContextMenuItemProvider(new OpenBatchMenuItemProvider(new OpenBatchAction(controller)) {
            @Override
            protected Object getTransactionByCell(ViewerCell cell) {
                return getTransactionByCellFunc.apply(cell);
            }

            @Override
            protected void onClosePopup() {
                refresher.refresh();
            }
        });

        tableViewer.addContextMenuItemProvider(new OpenMandateMenuItemProvider(openMandateAction) {
            @Override
            protected DirectDebitMandate getMandateByCell(ViewerCell cell) {
                // Returns null when mandate actions are off, for credit transfers, and when the
                // mandate reference has no stored mandate.
                if (!showMandateActions)
                    return null;

                TransactionHistoryView view = (TransactionHistoryView) cell.getElement();
                AbstractModelObject obj = view.getObject();
                if (obj instanceof DirectDebitInitiation) {
                    String mandateId = ((DirectDebitInitiation)obj).getMndtId();
                    return directDebitMandateDao.getByMandateReference(mandateId);
                }

                return null;
            }

            @Override
            protected void onClosePopup() {
                refresher.refresh();
            }
        });

        // Double-click behaves like the Open Transaction button.
        tableViewer.getTableViewer().addDoubleClickListener(event -> viewSelectedTransaction());
    }

    /**
     * Redraws only this table; the caller's Refreshable is not called here.
     */
    private void refresh() {
		tableViewer.refresh();
	}
}
