/*
 * Shows every peer bank account group in a table with add, edit and remove buttons. Add persists a
 * new group before opening its editor dialog, and deletes it again unless the dialog returns OK.
 * Remove checks whether any selected group has scheduled tasks and asks for confirmation if so. It
 * then runs the deletion under a progress dialog and sends failures to the controller's error
 * handler. After add and remove, the persistence context is cleared and the shared cache evicted
 * so the table reloads fresh data; remove also posts a ScheduledTasksModifiedEvent. Instances are
 * built through assisted injection.
 */
package com.zennofen.gui.bankaccounts;

import com.google.common.eventbus.EventBus;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.PeerBankAccountGroupDao;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.MainWindowComponent;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.events.ScheduledTasksModifiedEvent;
import com.zennofen.listprovider.DomainObjectListProvider;

import jakarta.persistence.RollbackException;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PeerBankAccountGroupsComposite extends MainWindowComponent {
	private final Controller controller;
	private final EventBus eventBus;

	private static Logger log = LoggerFactory.getLogger(PeerBankAccountGroupsComposite.class);

	private DomainObjectTableViewer<PeerBankAccountGroup> domainObjectTableViewer;
	private Button btnEdit;
	private Button btnDelete;

	/**
	 * The constructor is private, so instances come from the assisted-injection factory: the
	 * caller gives parent and style, and the injector gives the controller and event bus.
	 */
	@AssistedInject
	private PeerBankAccountGroupsComposite(Controller c, EventBus eventBus, @Assisted Composite parent,
			@Assisted int style) {
		super(parent, style);

		controller = c;
		this.eventBus = eventBus;

		setLayout(new GridLayout(1, false));

		createComponent();
	}

	/**
	 * Shared by the add button and the table's dialog provider, so new and existing groups open in
	 * the same editor dialog.
	 */
	private Dialog getDomainObjectEditorDialog(Shell shell, PeerBankAccountGroup object) {
		return new PeerBankAccountGroupEditorDialog(shell, SWT.NONE, object, controller);
	}

	/**
	 * Returns true unconditionally, so the guard in the add handler never stops it.
	 */
	private boolean isWithinLimits() {
		return true;
	}

	/**
	 * Left empty so SWT allows this widget class to be subclassed.
	 */
	@Override
	protected void checkSubclass() {
	}

	@Override
	protected String getHeaderLabel() {
		return Messages.ShortcutPanel_linkGroups_text;
	}

	@Override
	protected void createButtonsForButtonBar(Composite buttonBar) {
		Button btnNewButton = new Button(buttonBar, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (!isWithinLimits()) {
					return;
				}

				// The group is persisted before the dialog opens. Any result other than OK, such
				// as Cancel, removes it again, so a cancelled add leaves no row behind.
				PeerBankAccountGroup group = controller.getPeerBankAccountGroupDao().newInstance();
				controller.getPeerBankAccountGroupDao().persist(group);
				Dialog dlg = getDomainObjectEditorDialog(getShell(), group);
				try {
					int retCode = dlg.open();
					if (retCode != Dialog.OK) {
						controller.getPeerBankAccountGroupDao().remove(group);
					}
				} catch (Exception e) {
					log.error("Could not remove PeerBankAccountGroup on cancel", e);
				} finally {
					// Clearing the entity manager and evicting the factory's second-level cache
					// drops stale entity state, so the table refresh below reloads groups from the
					// database.
					controller.getEntityManager().clear();
					controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();

					domainObjectTableViewer.refresh();
				}
			}
		});
		btnNewButton.setText(Messages.BtnAdd_text);

		btnEdit = new Button(buttonBar, SWT.NONE);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				domainObjectTableViewer.modifyCurrentTableEntry();
			}
		});
		btnEdit.setText(Messages.BtnEdit_text);

		btnDelete = new Button(buttonBar, SWT.NONE);
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// A null result ends the handler without deleting anything, but the finally
					// block still clears caches, posts the event and refreshes.
					List<PeerBankAccountGroup>selection=domainObjectTableViewer.prepareDeleteSelection();
					if(null==selection)
						return;
					boolean warnHasScheduledTasks = false;
					// Each selected group is reloaded from the database before its scheduled tasks
					// are counted. The loop stops at the first group with at least one task.
					for (PeerBankAccountGroup peerBankAccountGroup : domainObjectTableViewer.getSelection()) {
						controller.getInjector().getInstance(PeerBankAccountGroupDao.class).refresh(peerBankAccountGroup);
						if (peerBankAccountGroup.getScheduledTasks().size()>0) {
							warnHasScheduledTasks=true;
							break;
						}
					}

					// The question dialog appears only when a task was found; answering no returns
					// early, and the finally block still runs.
					if (warnHasScheduledTasks && !MessageDialog.openQuestion(getShell(), Messages.PeerBankAccountGroupsComposite_groupUsedInTask_title, Messages.PeerBankAccountGroupsComposite_groupUsedInTask_text)) {
						return;
					}

					ProgressMonitorDialog pmonitor = new ProgressMonitorDialog(getShell());
					// With fork true and cancelable false, the deletion runs off the UI thread and
					// cannot be cancelled. Exceptions are wrapped in InvocationTargetException so
					// run rethrows them to the catch below.
					pmonitor.run(true, false, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);

							try {
								domainObjectTableViewer.deleteList(selection);
							} catch (Exception e) {
								throw new InvocationTargetException(e);
							}

						}
					});
				}
				catch (InvocationTargetException e) {
					// A RollbackException cause gets the removal-specific message; any other cause
					// gets the default handling.
					if (e.getCause() instanceof RollbackException) {
						log.error("Cannot remove group", e);
						controller.getErrorMessageHandler().handleRollbackException_remove((RollbackException) e.getCause());
					}
					else {
						log.error("Cannot remove group", e);
						controller.getErrorMessageHandler().handleDefault(e);
					}
				}
				 catch (Exception e) {
					log.error("Cannot remove group", e);
					controller.getErrorMessageHandler().handleDefault(e);
				}
				finally {
					controller.getEntityManager().clear();
					controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();

					eventBus.post(new ScheduledTasksModifiedEvent());
					refresh();
				}
			}
		});
		btnDelete.setText(Messages.BtnRemove_text);
	}

	@Override
	protected void createContents(final Composite parent) {
		// The table is fed by the DAO's provider for all groups; double-clicking a row opens the
		// same editor dialog as the add button.
		DomainObjectListProvider<PeerBankAccountGroup> listProvider = controller.getPeerBankAccountGroupDao().getAll();
		domainObjectTableViewer = new DomainObjectTableViewer<>(parent, SWT.NONE, listProvider, PeerBankAccountGroup.class, controller, null);
		domainObjectTableViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		domainObjectTableViewer.setDialogProvider((shell, object, ctrl) -> {
			return getDomainObjectEditorDialog(shell, object);
		});
		domainObjectTableViewer.addDefaultDoubleClickListener();
		
		// Edit and remove enablement follows the table's selection through setButtonState.
		GuiUtils.bindButtonStateHandler(domainObjectTableViewer, this::setButtonState);
	}
	
	private void setButtonState() {
		GuiUtils.setButtonState(domainObjectTableViewer, btnEdit, btnDelete, null, null, null, false);		
	}

	public void refresh() {
		domainObjectTableViewer.refresh();
	}
}
