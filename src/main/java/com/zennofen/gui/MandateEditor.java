/*
 * Panel that lists, adds, edits and removes the direct debit mandates of the bank account held in
 * a shared WritableValue. The table reads its rows from that value's mandate collection, and any
 * change to the value reloads the table. The add, edit and remove actions change data through the
 * controller's DAOs, the mandate service and dialogs. They then call the external refresher rather
 * than this panel's own refresh, so whoever owns the refresher decides what is redrawn.
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.mandate.DirectDebitMandateDialog;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.SepaMandateService;

import jakarta.persistence.RollbackException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public final class MandateEditor extends Composite implements Refreshable {
	private DomainObjectListProvider<DirectDebitMandate> listProvider;
	private DomainObjectTableViewer<DirectDebitMandate> tableViewer;
	private Button btnEdit;
	private Button btnRemove;
	/**
	 * Shared holder of the account being edited, and the cancel path of the add action replaces
	 * its value with a freshly loaded copy.
	 */
	private WritableValue<PeerBankAccount> peerBankAccount;
	private final Refreshable refresher;

	public MandateEditor(Composite parent, int style, final Controller controller,
			final WritableValue<PeerBankAccount> pba, final Refreshable refresher) {
		super(parent, style);
		this.refresher = refresher;
		peerBankAccount = pba;
		// Every change of the account value, including the reload after a cancelled add, refreshes
		// the table.
		peerBankAccount.addValueChangeListener(new IValueChangeListener<PeerBankAccount>() {
			@Override
			public void handleValueChange(ValueChangeEvent<? extends PeerBankAccount> event) {
				MandateEditor.this.refresh();
			}
		});
		// Builds a new list on each call, so the table never holds the entity's own collection;
		// the value must be non-null whenever the table asks for rows.
		listProvider = new DomainObjectListProvider<DirectDebitMandate>() {
			@Override
			public List<DirectDebitMandate> getList() {
				return new ArrayList<DirectDebitMandate>(peerBankAccount.getValue().getMandates());
			}
		};

		GridLayout gridLayout = new GridLayout(1, false);
		setLayout(gridLayout);

		Group grp = new Group(this, SWT.NONE);
		grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grp.setText(Messages.PeerBankAccountEditor_mandates_text);
		grp.setLayout(new GridLayout(1, false));

		// SWT.CHECK gives the table a checkbox column.
		tableViewer = new DomainObjectTableViewer<>(grp, SWT.CHECK, listProvider, DirectDebitMandate.class,
				controller, null, null, false, true);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The height hint keeps the table about 260 pixels tall even while it has few rows.
		gridData.heightHint = 260;
		tableViewer.setLayoutData(gridData);

		Composite compositeButtons = new Composite(grp, SWT.NONE);
		compositeButtons.setLayout(new RowLayout(SWT.HORIZONTAL));

		// Looked up once from the injector and shared by the add and remove handlers.
		final SepaMandateService sepaMandateService = controller.getInjector().getInstance(SepaMandateService.class);

		Button btnAdd = new Button(compositeButtons, SWT.NONE);
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					DirectDebitMandate mandate = new DirectDebitMandate();

					// SIGNATURE DATE is one day earlier than the current day
					mandate.setSignatureDate(LocalDate.now().minusDays(1));

					// The new mandate's debtor is the account currently shown.
					mandate.setDebtor(peerBankAccount.getValue());

					// Only when exactly one contract exists is it preselected; with none or
					// several the user has to choose one in the dialog.
					if (controller.getDirectDebitContractDao().countAll() == 1) {
						mandate.setDirectDebitContract(controller.getDirectDebitContractDao().findAll().get(0));
					}

					// The mandate is stored before the dialog opens, which is why a cancelled
					// dialog must delete it again.
					controller.getDirectDebitMandateDao().persist(mandate);

					DomainObjectEditorDialog<DirectDebitMandate> editor = new DomainObjectEditorDialog<>(getShell(),
							SWT.NONE, mandate, controller);
					if (editor.open() != IDialogConstants.OK_ID) {
						// user has cancelled the dialog, get rid of the object
						try {
							// delete it in any case rather than check whether
							// it was saved
							sepaMandateService.deleteMandate(mandate);
							// reload peerBankAccount so the added but deleted
							// DirectDebitMandate isn't in its mandate
							// list any more
							peerBankAccount.setValue(controller.getEntityManager().find(PeerBankAccount.class,
									peerBankAccount.getValue().getId()));
						} catch (Exception e) {
							controller.getErrorMessageHandler().handleDefault(e);
						}
						return;
					} else {
						// On OK the dialog's object is taken, and if the entity manager does not
						// contain it the handler tries to delete it, ignoring any failure.
						mandate = editor.getObject();
						if (!controller.getEntityManager().contains(mandate)) {
							try {
								sepaMandateService.deleteMandate(mandate);
							} catch (Exception ex) {
							}
						}
					}
				} catch (RollbackException ex) {
					controller.getErrorMessageHandler().handleRollbackException(ex);
				} catch (Exception ex) {
					controller.getErrorMessageHandler().handleDefault(ex);
				} finally {
					// Runs on every path, including the early return after a cancelled dialog.
					refresher.refresh();
				}
			}
		});
		btnAdd.setText(Messages.BtnAdd_text);

		btnEdit = new Button(compositeButtons, SWT.NONE);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				editCurrentSelection(controller);
			}
		});
		btnEdit.setText(Messages.BtnEdit_text);

		btnRemove = new Button(compositeButtons, SWT.NONE);
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// With nothing selected, or when the user declines the confirmation, nothing is
				// deleted and no refresh happens.
				DirectDebitMandate selection = tableViewer.getSelectedElement();
				if (selection == null) {
					return;
				}
				if (!MessageDialog.openConfirm(getShell(), Messages.MandateEditor_confirmRemove_title,
						Messages.MandateEditor_confirmRemove_text)) {
					return;
				}

				try {
					sepaMandateService.deleteMandate(selection);
				} catch (Exception ex) {// NOSONAR
					// A failed delete is printed and reported with a generic remove message, and
					// the finally block still refreshes.
					ex.printStackTrace();
					controller.getErrorMessageHandler().showRemoveError();
				} finally {
					refresher.refresh();
				}
			}
		});
		btnRemove.setText(Messages.BtnRemove_text);

		// A double click takes the same path as the Edit button.
		tableViewer.getTableViewer().addDoubleClickListener(doubleClickEvent -> editCurrentSelection(controller));

		// Edit and Remove are enabled or disabled whenever the table's selection state changes.
		GuiUtils.bindButtonStateHandler(tableViewer, this::setButtonState);
	}

	/**
	 * Opens the mandate-specific dialog for the selected row, ignores how it was closed and always
	 * asks the refresher to redraw afterwards; with no selection it does nothing.
	 */
	private void editCurrentSelection(Controller controller) {
		DirectDebitMandate selection = tableViewer.getSelectedElement();

		if (selection == null) {
			return;
		}

		DirectDebitMandateDialog editor = new DirectDebitMandateDialog(getShell(), SWT.NONE, selection, controller);
		editor.open();
		refresher.refresh();
	}

	private void setButtonState() {
		GuiUtils.setButtonState(tableViewer, btnEdit, btnRemove, null, null, null, true);
	}

	@Override
	public void refresh() {
		// Reloads only the table; the action handlers use the external refresher instead.
		tableViewer.refresh();
	}

	@Override
	protected void checkSubclass() {
		// do nothing
	}
}
