/*
 * Shows scheduled tasks in a checkable table, either all of them or only those of one peer bank
 * account group, and lets the user add, edit and remove tasks and create or open the batch of a
 * selected task. The list provider queries the DAO afresh on every table refresh and drops DONE
 * tasks while the hide-archived checkbox is checked. refresh clears the persistence context and
 * second-level cache, moves the one-month look-ahead date used for bold rows, and posts events so
 * other views reload. The filter reads btnHideArchived, so the checkbox must exist before the
 * table first asks for its list. The composite listens on the event bus until it is disposed.
 */
package com.zennofen.gui.scheduledtasks;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.PeerBankAccountGroupDao;
import com.zennofen.dao.ScheduledTaskDao;
import com.zennofen.domain.Batch;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.ScheduledTask;
import com.zennofen.domain.ScheduledTaskStatus;
import com.zennofen.domain.ScheduledTaskTemplate;
import com.zennofen.domain.ScheduledTaskType;
import com.zennofen.domain.ScheduledTask_;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.MainWindowComponent;
import com.zennofen.gui.Messages;
import com.zennofen.gui.NavigationPreventionReason;
import com.zennofen.gui.domainobject.DialogProvider;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.events.CreditTransferBatchOpenRequestEvent;
import com.zennofen.gui.events.CreditTransferBatchesChangedEvent;
import com.zennofen.gui.events.DirectDebitBatchOpenRequestEvent;
import com.zennofen.gui.events.DirectDebitBatchesChangedEvent;
import com.zennofen.gui.events.ScheduledTasksCompositeRefreshRequestEvent;
import com.zennofen.gui.events.ScheduledTasksModifiedEvent;
import com.zennofen.license.FeatureManager;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.ScheduledTaskService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.RollbackException;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;

public final class ScheduledTaskComposite extends MainWindowComponent {

    private final ScheduledTaskDao               scheduledTaskDao;
    private final ScheduledTaskService           scheduledTaskService;
    private final Controller                     controller;
    private final EventBus                       eventBus;
    private final FeatureManager                 featureManager;
    private final PeerBankAccountGroup           peerBankAccountGroup;
    /**
     * Property names handed to every editor dialog opened here; it holds "group" only when the
     * composite is bound to a group, so a task cannot be moved out of that group.
     */
    private final Set<String>                    domainObjectEditorReadOnlyProperties = new HashSet<>();
    private final DomainObjectListProvider<ScheduledTask> listProvider;
    private final DialogProvider<ScheduledTask> dialogProvider;
    /**
     * Assigned in createContents, not in the constructor, so it stays null until that method has
     * run.
     */
    private DomainObjectTableViewer<ScheduledTask> tableViewer;
    /**
     * Null when the composite is bound to a group, otherwise the scheduled-tasks link text;
     * getHeaderLabel returns it unchanged.
     */
    private final String                         headerLabel;
    /**
     * Used by refresh to drop cached entities; batch creation and removal clear
     * controller.getEntityManager() instead, then call refresh, so both get cleared.
     */
    private Provider<EntityManager>              em;
    private Button                               btnHideArchived;

    /**
     * Null until the first refresh, and the bold predicate returns false while it is null. Set to
     * today plus one month, so a task due exactly on that day is still bold because isAfter is
     * false for equal dates.
     */
    private LocalDate                            upcomingScheduledTaskEndDate;
    private Button                               btnCreateBatchForSelection;
    private Button                               btnOpenBatch;
    private Button                               btnEdit;
    private Button                               btnRemove;

    /**
     * Unbound variant used by the two-argument factory method; delegates with a null group, which
     * lists every task and keeps the group editable.
     */
    @AssistedInject
    private ScheduledTaskComposite(
            final ScheduledTaskDao scheduledTaskDao,
            final ScheduledTaskService scheduledTaskService,
            final Controller controller,
            final EventBus eventBus,
            final PeerBankAccountGroupDao peerBankAccountGroupDao,
            final FeatureManager featureManager,
            final Provider<EntityManager> em,
            @Assisted final Composite parent,
            @Assisted final int style) {
        this(scheduledTaskDao, scheduledTaskService, controller, eventBus,
                peerBankAccountGroupDao, featureManager, em, parent, style, null);
    }

    /**
     * Bound variant: a non-null group limits the list to that group, pre-fills new tasks and hides
     * the header label.
     */
    @AssistedInject
    private ScheduledTaskComposite(
            final ScheduledTaskDao scheduledTaskDao,
            final ScheduledTaskService scheduledTaskService,
            final Controller controller,
            final EventBus eventBus,
            final PeerBankAccountGroupDao peerBankAccountGroupDao,
            final FeatureManager featureManager,
            final Provider<EntityManager> em,
            @Assisted final Composite parent,
            @Assisted final int style,
            @Assisted final PeerBankAccountGroup peerBankAccountGroup) {

        super(parent, style);
        this.scheduledTaskDao = scheduledTaskDao;
        this.scheduledTaskService = scheduledTaskService;
        this.controller = controller;
        this.eventBus = eventBus;
        this.peerBankAccountGroup = peerBankAccountGroup;
        this.featureManager = featureManager;
        this.em = em;

        if (null != peerBankAccountGroup) {
            // do not allow changing peerbankaccountgroup when creating a new scheduled task
            domainObjectEditorReadOnlyProperties.add("group");
            headerLabel = null;
        } else {
            headerLabel = Messages.ShortcutPanel_linkScheduledTasks_text;
        }

        // Evaluated at filter time, not at construction: with the checkbox checked only DONE tasks
        // are removed, with it unchecked every task passes.
        final Predicate<ScheduledTask> filterPredicate = scheduledTask -> !btnHideArchived.getSelection() || scheduledTask.getScheduledTaskStatus() != ScheduledTaskStatus.DONE;
        // No caching: each call re-runs findByProperty or findAll, so the table always reflects
        // the database after refresh has cleared the entity manager.
        listProvider = () -> {
            final Stream<ScheduledTask> taskStream;
            if (null != peerBankAccountGroup) {
                taskStream = scheduledTaskDao.findByProperty(ScheduledTask_.group, peerBankAccountGroup).stream();
            }
            else {
                taskStream = scheduledTaskDao.findAll().stream();
            }
            return taskStream
                    .filter(filterPredicate)
                    .collect(Collectors.toList());
        };
        // The shell argument is ignored in favour of this composite's shell; the shared read-only
        // set keeps the group locked for bound composites.
        dialogProvider = (shell, scheduledTask, c) -> {
            final DomainObjectEditorDialog<ScheduledTask> dialog = new ScheduledTaskEditorDialog<>(getShell(), SWT.NONE, scheduledTask, c, domainObjectEditorReadOnlyProperties);
            // if a batch exists, the task cannot be edited
            if (scheduledTask.getBatch() != null) {
                dialog.setEnabled(false);
            }
            return dialog;
        };

        setLayout(new GridLayout(1, false));

        createComponent();

        // register in event bus and unregister on dispose
        eventBus.register(this);
        addDisposeListener(disposeEvent -> eventBus.unregister(this));
    }

    /**
     * Called with true after actions that may create or remove batches, and with false for a plain
     * reload such as the checkbox toggle or an external refresh request.
     */
    public void refresh(final boolean sendEvents) {
        // refresh dao because changes by other
        // users are possible.
        em.get().clear();
        em.get().getEntityManagerFactory().getCache().evictAll();
        // Bold rows are recomputed from this date on every refresh, so the highlighting moves
        // forward as days pass without restarting.
        final Period lookAheadPeriod = Period.ofMonths(1);
        upcomingScheduledTaskEndDate = LocalDate.now().plus(lookAheadPeriod);

        // Posted on every refresh, even when nothing changed, so listeners must tolerate repeated
        // notifications.
        eventBus.post(new ScheduledTasksModifiedEvent());
        tableViewer.refresh();
        // Batch views only reload when asked, because a batch may have been created or deleted
        // together with its tasks.
        if (sendEvents) {
            // refresh batches by sending events
            eventBus.post(new DirectDebitBatchesChangedEvent());
            eventBus.post(new CreditTransferBatchesChangedEvent());
        }
    }

    @Override
    protected String getHeaderLabel() {
        return headerLabel;
    }

    @Override
    protected void createContents(final Composite parent) {
        // SWT.CHECK gives each row a checkbox; dialogProvider supplies the editor used when a row
        // is opened.
        tableViewer = new DomainObjectTableViewer<>(parent, SWT.CHECK, listProvider, ScheduledTask.class, controller, null, dialogProvider);
        final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Asks for 300 pixels of height while still filling the remaining space through the grab
        // flags.
        gridData.heightHint = 300;
        tableViewer.setLayoutData(gridData);
        tableViewer.addDefaultDoubleClickListener();
        tableViewer.addOnModifyCallback(() -> eventBus.post(new ScheduledTasksModifiedEvent()));
        tableViewer.setSorting("executionDate", SWT.NONE);
        // A row is bold when the task has an execution date, is not DONE and is due on or before
        // the look-ahead date; an overdue PLANNED task from last week is bold too, since its date
        // is not after the limit.
        tableViewer.applyBoldFont(scheduledTask -> {
            if (null == upcomingScheduledTaskEndDate) {
                return false;
            }
            if (null == scheduledTask) {
                return false;
            }
            if (scheduledTask.getExecutionDate() == null) {
                return false;
            }
            if (scheduledTask.getScheduledTaskStatus() == ScheduledTaskStatus.DONE) {
                return false;
            }
            return !scheduledTask.getExecutionDate().isAfter(upcomingScheduledTaskEndDate);
        });

        // Adds one entry only for a single clicked row in an editable table: "create batch" when
        // the task has no batch yet, otherwise "open batch". Returning null adds nothing for
        // multi-selection or empty cells.
        tableViewer.addContextMenuItemProvider((menu, cell) -> {
            if (!tableViewer.isEditable() || null == cell.getElement() || tableViewer.getSelection().size() > 1) {
                return null;
            }
            final ScheduledTask element = (ScheduledTask) cell.getElement();
            final Batch<?, ?> batch = element.getBatch();
            if (null == batch) {
                final MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setText(Messages.ScheduledTaskComposite_btnCreateBatchForSelection_text);
                item.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent event) {
                        // Acts on the table selection, which is the clicked row because more than
                        // one selected row was rejected above.
                        createBatchFromSelectedTask();
                    }
                });
                return item;
            }
            else {
                final MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setText(Messages.ScheduledTaskComposite_btnOpenBatch);
                item.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent event) {
                        // Captures the batch read when the menu was built rather than re-reading
                        // it on click.
                        openBatch(batch);
                    }
                });
                return item;
            }
        });

        // Lets GuiUtils call setButtonState whenever the table's state changes, so the batch
        // buttons track the selection.
        GuiUtils.bindButtonStateHandler(tableViewer, this::setButtonState);
    }

    /**
     * GuiUtils enables edit and remove itself; for a single selected task the callback enables
     * exactly one batch button, create when there is no batch and open when there is. The other
     * two cases passed in both disable the batch buttons.
     */
    private void setButtonState() {
        final Runnable disableBatchActions = () -> {
            btnCreateBatchForSelection.setEnabled(false);
            btnOpenBatch.setEnabled(false);
        };

        GuiUtils.setButtonState(tableViewer, btnEdit, btnRemove, e -> {
            if (null != e) {
                if (null == e.getBatch()) {
                    btnCreateBatchForSelection.setEnabled(true);
                    btnOpenBatch.setEnabled(false);
                } else {
                    btnCreateBatchForSelection.setEnabled(false);
                    btnOpenBatch.setEnabled(true);
                }
            } else
                assert (false);
        }, disableBatchActions, disableBatchActions, false);
    }

    /**
     * Views open a batch through the event bus, choosing the event type by subtype; any other
     * subtype is rejected with an exception.
     */
    private void openBatch(final Batch<?, ?> batch) {
        if (batch instanceof DirectDebitBatch) {
            eventBus.post(new DirectDebitBatchOpenRequestEvent((DirectDebitBatch) batch));
        } else if (batch instanceof CreditTransferBatch) {
            eventBus.post(new CreditTransferBatchOpenRequestEvent((CreditTransferBatch) batch));
        } else {
            assert (false);
            throw new IllegalArgumentException("Batch has unknown subtype");
        }
    }

    /**
     * Works on exactly one selected task; with zero or several it returns before touching the
     * database or refreshing. The checks run inside a progress dialog, and the finally block
     * always clears caches and refreshes with batch events, whether creation succeeded, was
     * refused or failed.
     */
    private void createBatchFromSelectedTask() {
        // Local checked exception carrying a title and text, so the catch block below can show the
        // right message without knowing which check failed.
        abstract class CannotCreateBatchException extends Exception {
            public abstract String getErrorTitle();
            public abstract String getErrorText();
        }
        final List<ScheduledTask> sel = tableViewer.getSelection();
        if (sel.size() != 1)
            return;
        final List<ScheduledTask> tasksToSchedule = new ArrayList<>();
        try {
            // Forked and not cancelable: the loop runs off the UI thread, which is why every
            // question dialog below goes through syncExec.
            new ProgressMonitorDialog(getShell()).run(true, false, monitor -> {
                monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                try {
                    for (final ScheduledTask scheduledTask : sel) {
                        // A task that already has a batch is skipped silently, so pressing the
                        // button twice does not create a second batch.
                        if (scheduledTask.getBatch() != null) {
                            continue;
                        }
                        if (null == scheduledTask.getGroup()) {
                            class GroupNotDefinedException extends CannotCreateBatchException {
                                @Override
                                public String getErrorTitle() {
                                    return Messages.ScheduledTaskComposite_groupNotDefined_title;
                                }

                                @Override
                                public String getErrorText() {
                                    return Messages.ScheduledTaskComposite_groupNotDefined_text;
                                }
                            }
                            throw new GroupNotDefinedException();
                        }
                        if (null == scheduledTask.getOwnBankAccount()) {
                            class ObaNotDefinedException extends CannotCreateBatchException {
                                @Override
                                public String getErrorTitle() {
                                    return Messages.ScheduledTaskComposite_obaNotDefined_title;
                                }

                                @Override
                                public String getErrorText() {
                                    return Messages.ScheduledTaskComposite_obaNotDefined_text;
                                }
                            }
                            throw new ObaNotDefinedException();
                        }

                        {
                            // One-element array because the syncExec lambda cannot assign a
                            // captured local; the dialog answer is written into slot zero.
                            final boolean[] generateBatch = new boolean[]{true};
                            // An empty group gets no batch in any case: answering yes only marks
                            // the task DONE and merges it, answering no leaves it untouched.
                            if (scheduledTask.getGroup().getGroupMemberships().size() < 1) {
                                getDisplay().syncExec(() -> generateBatch[0] = MessageDialog.openQuestion(getShell(),
                                        Messages.ScheduledTaskComposite_groupEmpty_title,
                                        Messages.ScheduledTaskComposite_groupEmpty_text));
                                if (generateBatch[0]) {
                                    scheduledTask.setScheduledTaskStatus(ScheduledTaskStatus.DONE);
                                    scheduledTaskDao.merge(scheduledTask);
                                }
                                continue;
                            }
                            // A PLANNED task is batched without asking; any other status means a
                            // batch was made before, so the user must confirm regeneration.
                            if (scheduledTask.getScheduledTaskStatus() == ScheduledTaskStatus.PLANNED) {
                                tasksToSchedule.add(scheduledTask);
                                continue;
                            }

                            getDisplay().syncExec(() -> generateBatch[0] = MessageDialog.openQuestion(getShell(),
                                    Messages.ScheduledTaskComposite_regenerateBatch_title,
                                    Messages.ScheduledTaskComposite_regenerateBatch_text));
                            if (!generateBatch[0]) {
                                continue;
                            }

                            tasksToSchedule.add(scheduledTask);
                        }
                    }

                    // Called even when the list is empty, for example after skipping a task or
                    // declining regeneration.
                    scheduledTaskService.createBatch(tasksToSchedule);
                } catch (final Throwable e) {
                    // Everything, including CannotCreateBatchException, is wrapped so it leaves
                    // run as an InvocationTargetException and is unwrapped by the caller.
                    throw new InvocationTargetException(e);
                }
            });
        } catch (final InterruptedException e1) {
            /* should not happen */
            controller.getErrorMessageHandler().handleDefault(e1);
        } catch (final InvocationTargetException e) {
            // Validation failures get a specific error dialog; other exceptions go to the default
            // handler and non-exception throwables to the unhandled handler.
            if (e.getCause() instanceof CannotCreateBatchException) {
                final CannotCreateBatchException exc = (CannotCreateBatchException) e.getCause();
                MessageDialog.openError(getShell(), exc.getErrorTitle(), exc.getErrorText());
            } else if (e.getCause() instanceof Exception) {
                controller.getErrorMessageHandler().handleDefault((Exception) e.getCause());
            } else {
                controller.getErrorMessageHandler().handleUnhandled(e.getCause());
            }
        } catch (final Exception e1) {
            /* should not happen */
            controller.getErrorMessageHandler().handleDefault(e1);
        } finally {
            // Runs on success and failure alike, because the service or the merge above may have
            // changed tasks and batches even when an error follows.
            controller.getEntityManager().clear();
            controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();

            // possibly, new debit or batch exists, therefore updates for the gui have tobe send
            refresh(true);
        }
    }

    @Override
    protected void createButtonsForButtonBar(final Composite buttonBar) {
        // The batch, edit and remove buttons are kept in fields because setButtonState enables and
        // disables them later.
        btnCreateBatchForSelection = new Button(buttonBar, SWT.NONE);
        btnCreateBatchForSelection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                createBatchFromSelectedTask();
            }
        });
        btnCreateBatchForSelection.setText(Messages.ScheduledTaskComposite_btnCreateBatchForSelection_text);

        btnOpenBatch = new Button(buttonBar, SWT.NONE);
        btnOpenBatch.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // Reads the selection again at click time and ignores the click when nothing is
                // selected or the task has no batch.
                final ScheduledTask task = tableViewer.getSelectedElement();
                if (task != null && null != task.getBatch()) {
                    openBatch(task.getBatch());
                }
            }
        });
        btnOpenBatch.setText(Messages.ScheduledTaskComposite_btnOpenBatch);

        final Button btnNew = new Button(buttonBar, SWT.NONE);

        btnNew.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent selectionEvent) {

                // For a bound composite the template is pre-set to that group, with type DD when
                // the group is used for direct debit and CT otherwise.
                final ScheduledTaskTemplate template = new ScheduledTaskTemplate();
                if (ScheduledTaskComposite.this.peerBankAccountGroup != null) {
                    template.setGroup(ScheduledTaskComposite.this.peerBankAccountGroup);
                    if (ScheduledTaskComposite.this.peerBankAccountGroup.isUseInDirectDebit()) {
                        template.setScheduledTaskType(ScheduledTaskType.DD);
                    }
                    else {
                        template.setScheduledTaskType(ScheduledTaskType.CT);
                    }
                }

                final DomainObjectEditorDialog<ScheduledTaskTemplate> dlg = new ScheduledTaskEditorDialog<>(ScheduledTaskComposite.this.getShell(), SWT.NONE, template, ScheduledTaskComposite.this.controller, domainObjectEditorReadOnlyProperties);
                // The dialog is told not to persist the template; instead schedule creates the
                // tasks from the template's fields after the user confirms.
                dlg.setPersistEntity(false);

                // Cancel leaves without scheduling and without a refresh.
                if (dlg.open() != Window.OK) {
                    return;
                }

                scheduledTaskService.schedule(template.getGroup(), template.getOwnBankAccount(), template.getScheduledTaskType(), template.getFrequency(), template.getStartDate(), template.getNumberOfRepeats());
                refresh(true);
            }
        });
        btnNew.setText(Messages.BtnAdd_text);

        btnEdit = new Button(buttonBar, SWT.NONE);
        btnEdit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                tableViewer.modifyCurrentTableEntry();
            }
        });
        btnEdit.setText(Messages.BtnEdit_text);

        btnRemove = new Button(buttonBar, SWT.NONE);
        btnRemove.setText(Messages.BtnRemove_text);
        btnRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                try {
                    // A null result ends the action early, yet the finally block below still
                    // clears the caches and refreshes.
                    final List<ScheduledTask> selection = tableViewer.prepareDeleteSelection();
                    if (null == selection) {
                        return;
                    }
                    // Deletion runs off the UI thread; rollback failures get a removal-specific
                    // message, and other exceptions are reported inside the runnable rather than
                    // propagated.
                    new ProgressMonitorDialog(getShell()).run(true, false, monitor -> {
                        monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                        try {
                            tableViewer.deleteList(selection);
                        } catch (final RollbackException e2) {
                            controller.getErrorMessageHandler().handleRollbackException_remove(e2);
                        } catch (final Exception e2) {
                            controller.getErrorMessageHandler().handleDefault(e2);
                        }
                    });
                } catch (final InterruptedException e) {
                    /* should not happen */
                    controller.getErrorMessageHandler().handleDefault(e);
                } catch (final InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        controller.getErrorMessageHandler().handleDefault((Exception) e.getCause());
                    } else {
                        controller.getErrorMessageHandler().handleUnhandled(e.getCause());
                    }
                } catch (final Exception e) {
                    /* should not happen */
                    controller.getErrorMessageHandler().handleDefault(e);
                } finally {
                    // Runs after every outcome, including the early return, so the table and the
                    // batch views reload.
                    controller.getEntityManager().clear();
                    controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
                    refresh(true);
                }
            }
        });
    }

    @Override
    protected Composite createButtonBar(final Composite parent) {
        // Create a composite at the same level as the button bar, holding
        // the regular button bar at the top and a row layout below it,
        // where the check buttons are added.
        final Composite buttonBarWrapper = new Composite(parent, SWT.NONE);
        final GridLayout buttonBarWrapperLayout = new GridLayout(1, false);
        // Zero margins keep the wrapper aligned with the table above it.
        buttonBarWrapperLayout.marginHeight = 0;
        buttonBarWrapperLayout.marginWidth = 0;
        buttonBarWrapperLayout.marginLeft = 0;
        buttonBarWrapper.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
        buttonBarWrapper.setLayout(buttonBarWrapperLayout);

        // Create the regular button bar:
        super.createButtonBar(buttonBarWrapper);

        // then add checkboxes in a separate 'button bar'.
        {
            // Composite to add visibility control buttons inside:
            final Composite visibilityView = new Composite(buttonBarWrapper, SWT.NONE);
            visibilityView.setLayout(new RowLayout(SWT.HORIZONTAL));
            visibilityView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            btnHideArchived = new Button(visibilityView, SWT.CHECK | SWT.WRAP);
            btnHideArchived.setText(Messages.ScheduledTaskComposite_btnHideArchived_text);
            // Starts checked, so DONE tasks are hidden until the user unchecks the box.
            btnHideArchived.setSelection(true);
            final RowData btnHideArchivedLayoutData = new RowData(SWT.DEFAULT, SWT.DEFAULT);
            btnHideArchived.setLayoutData(btnHideArchivedLayoutData);
            btnHideArchived.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent selectionEvent) {
                    // Re-runs the list provider with the new checkbox state, without posting batch
                    // events.
                    refresh();
                }
            });
        }

        // The wrapper is returned in place of the regular button bar, so the checkbox row is laid
        // out as part of the bar.
        return buttonBarWrapper;
    }

    @Override
    public void refresh() {
        // A plain refresh never posts the batch-changed events.
        refresh(false);
    }

    @Override
    public NavigationPreventionReason preventNavigationEnter() {
        // An expired license blocks entering this view; otherwise the superclass decides.
        if (featureManager.licenseExpired()) {
            return NavigationPreventionReason.LICENSE_EXPIRED;
        } else {
            return super.preventNavigationEnter();
        }
    }

    @Subscribe
    private void onScheduledTasksCompositeRefreshRequestEvent(final ScheduledTasksCompositeRefreshRequestEvent event) {
        // Posters may be on any thread; syncExec runs the reload on the UI thread and blocks the
        // poster until it is done.
        getDisplay().syncExec(() -> {
            refresh(false);
        });
    }
}
