/*
 * An abstract SWT composite that edits one payment batch and its transactions; subclasses supply
 * the batch-specific parts through abstract hooks. The constructor only stores collaborators, so
 * init() must run before any action or refresh(), because it builds every widget and listener
 * those rely on. The current batch sits in a shared AtomicReference. refresh() clears the JPA
 * entity manager and second-level cache, reloads the batch by id and pushes it into the
 * transaction table, the exported-files table and the own-account editor. A StackLayout shows an
 * editing button bar for DRAFT batches and a reconciliation bar otherwise. Long work runs inside
 * ProgressMonitorDialogs and reports back through AtomicReference flags that are read after the
 * dialog returns.
 */
package com.zennofen.gui.batcheditor;

import com.google.inject.Provider;
import com.zennofen.controller.Controller;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.BatchDao;
import com.zennofen.dao.BatchElementDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.PeerBankAccountGroupDao;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.AddGroupTemplate;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.domain.Batch;
import com.zennofen.domain.BatchElement;
import com.zennofen.domain.BatchStatus;
import com.zennofen.domain.Btl91SeqState;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.ExportedFile;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.HashEncoding;
import com.zennofen.domain.HashType;
import com.zennofen.domain.ImportProfile;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.PaymentGroupInformationModelTemplate;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.ReconciliationStatus;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.domain.TransactionLimits;
import com.zennofen.exporter.CsvExporter;
import com.zennofen.exporter.ExcelExporter;
import com.zennofen.exporter.Exporter;
import com.zennofen.exporter.fop.FopExporter;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.BeanGui;
import com.zennofen.gui.ExportProfileDialog;
import com.zennofen.gui.FileDialogDelegator;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.MainWindow;
import com.zennofen.gui.Messages;
import com.zennofen.gui.annotation.Filter;
import com.zennofen.gui.domainobject.DomainObjectEditor;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.DomainObjectSelectionDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.domainobject.DoubleClickListener;
import com.zennofen.gui.reconciliation.ReconcilationStatusSelectionDialog;
import com.zennofen.gui.reporting.ReconciliationStatusStatsDialog;
import com.zennofen.license.FeatureManager;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.reconciliation.ReconciliationService;
import com.zennofen.sepa.SepaExporter;
import com.zennofen.sepa.SepaFileSaver;
import com.zennofen.sepa.TransactionLimitExceededException;
import com.zennofen.service.CreditTransferBatchService;
import com.zennofen.service.DirectDebitBatchService;
import com.zennofen.service.PeerBankAccountService;
import com.zennofen.service.ReportingService;
import com.zennofen.service.SupportService;
import com.zennofen.ui.FontUtils;
import com.zennofen.validation.CreditTransferInitiationValidator;
import com.zennofen.validation.DirectDebitInitiationValidator;
import com.zennofen.validation.ExportedFileValidator;
import com.zennofen.validation.Validator;
import com.zennofen.views.OwnBankAccountCUCView;
import com.zennofen.views.OwnBankAccountNonSepaCtFormatView;

import jakarta.persistence.EntityManager;
import jakarta.persistence.RollbackException;
import jakarta.xml.bind.JAXBException;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.apache.fop.apps.FOPException;
import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class with UI logic for batches (credit transfers, direct debits).
 *
 * @param <BatchType>   e.g. DirectDebitBatch or CreditTransferBatch
 * @param <ElementType> e.g. DirectDebitInitiation or CreditTransferInitiation
 */

public abstract class BatchEditor<BatchType extends AbstractModelObject & TransactionBatch<ElementType>,
        ElementType extends AbstractModelObject & BatchElement<BatchType>> extends Composite {

    /**
     * Gives access to the DAOs, services, entity manager, injector, feature manager and error
     * handler that the actions below use.
     */
    protected final Controller controller;

    /**
     * Holds the batch being edited and is replaced by refresh() and by the export with freshly
     * loaded instances. The same reference is handed to the element list provider and to the table
     * viewer, so they follow each replacement without being told.
     */
    private final AtomicReference<BatchType> batch;
    /**
     * Merges the batch after an element is added or discarded; element creation, lookup and
     * removal go through dao instead.
     */
    private final BatchDao<BatchType, ElementType> batchDao;
    private final BatchElementDao<ElementType, BatchType> dao;
    protected DomainObjectTableViewer<ElementType> domainObjectTableViewer;
    protected Composite compositeOwnBankAccount;
    private Composite compositeExportedFiles;
    private DomainObjectTableViewer<ExportedSepaXmlFile> exportedFilesViewer;
    /**
     * Validates single elements for the table and for validateBatch(); its strict mode follows the
     * check box built in init().
     */
    private final Validator<ElementType> elementTypeValidator;
    /**
     * May stay null; refresh() only pushes the reloaded batch into it when it is set.
     */
    protected DomainObjectEditor<BatchType> ownBankAccountEditor;
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    private Composite compositeValidation;
    private Label lblTransViewer;
    /**
     * Reacts to batch property changes by saving and reloading. saveWithBusyDialog detaches it
     * from the batch, and refresh() attaches it again to the newly loaded instance.
     */
    private PropertyChangeListener propertyChangeListener;
    /**
     * Used only by formatLimit to print amount limits with exactly five decimals in the default
     * locale, e.g. 1500 becomes "1,500.00000" under an English locale.
     */
    private final NumberFormat numberFormat;
    /**
     * Public so that code outside this class can reach them; setButtonState keeps their enabled
     * state in step with the table selection.
     */
    public Button btnEdit;
    public Button btnRemove;

    /**
     * Passed to the table viewer and to the CSV and Excel exporters so they can work on the
     * element type at runtime despite erasure.
     */
    private Class<ElementType> elementTypeClass;


    /**
     * Matches names that end in ".txt", such as "out.txt" but not "out.txt.xml"; saveExportedFile
     * uses it to choose BTL91 file filters over SEPA XML ones.
     */
    private static final Pattern txtFilenamePattern = Pattern.compile("\\.txt$");

    /**
     * Create the composite.
     *
     * @param parent
     * @param style
     * @param inputBatch
     * @param dao
     */

    public BatchEditor(Composite parent, int style, Controller controller, AtomicReference<BatchType> inputBatch,
                       BatchDao<BatchType, ElementType> batchDao,
                       BatchElementDao<ElementType, BatchType> dao,
                       Class<ElementType> elementTypeClass,
                       Validator<ElementType> elementTypeValidator) {


        // Builds no widgets here. The subclass must call init() once its own fields are ready,
        // because init() calls abstract hooks such as addCustomButtons and setElementDefaults.
        super(parent, style);

        this.controller = controller;
        this.batch = inputBatch;
        this.batchDao = batchDao;
        this.dao = dao;
        this.elementTypeClass = elementTypeClass;
        this.elementTypeValidator = elementTypeValidator;

        // Created once per editor; see numberFormat for the fixed five-digit precision.
        this.numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(5);
        numberFormat.setMaximumFractionDigits(5);

    }


    /**
     * Layout and GUI logic for batches.
     */
    protected final void init() {

        // Children stack top to bottom in one column: own-account area, validation check box,
        // button-bar stack, then the tab folder that takes the spare height.
        setLayout(new GridLayout(1, false));


        /*
          Composite to contain the GUI allowing editing the own bank account.
         */
        compositeOwnBankAccount = new Composite(this, SWT.NONE);
        // Nothing is added here; updateControls enables or disables this composite's children by
        // batch status, with labels handled through GuiUtils.LABELS.
        compositeOwnBankAccount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        compositeOwnBankAccount.setSize(10, 10);
        compositeOwnBankAccount.setData("38f1906a-6bca-4ffe-9077-7e305f2bbec9", Boolean.TRUE);

        GridLayout gl_compositeOwnBankAccount = new GridLayout(1, false);
        gl_compositeOwnBankAccount.marginWidth = 0;
        gl_compositeOwnBankAccount.marginHeight = 0;
        compositeOwnBankAccount.setLayout(gl_compositeOwnBankAccount);


        // Holds the strict-validation check box; updateControls hides it for batches that are no
        // longer drafts.
        compositeValidation = new Composite(this, SWT.NONE);
        compositeValidation.setLayout(new GridLayout(2, false));

        Button btnUseStrictValidation = new Button(compositeValidation, SWT.CHECK);
        // Strict validation starts on, and the validator is synced before the table viewer is
        // created so the first validation pass already uses it.
        btnUseStrictValidation.setSelection(true);
        btnUseStrictValidation.setText(Messages.BatchEditor_btnUseStrictValidation_text);
        elementTypeValidator.setStrictValidation(btnUseStrictValidation.getSelection());

        btnUseStrictValidation.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Merging before refresh() matters, because refresh() clears the entity manager
                // and reloads the batch from the store; without the merge, unsaved edits in the
                // current instance would be lost when the table is revalidated.
                controller.getGenericDao().merge(getBatch());
                elementTypeValidator.setStrictValidation(btnUseStrictValidation.getSelection());
                refresh();
            }

        });

        // Only the StackLayout's topControl is visible; refresh() picks the editing bar for DRAFT
        // and the exported bar for every other status, then lays out this composite.
        compositeStack = new Composite(this, SWT.NONE);
        buttonBarStackLayout = new StackLayout();
        compositeStack.setLayout(buttonBarStackLayout);
        GridData gdStackLayout = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        compositeStack.setLayoutData(gdStackLayout);


        /*
          Panel for the button bar.
         */
        compositeEditButtonBar = new Composite(compositeStack, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        compositeEditButtonBar.setLayout(gl);


        // The editing bar is the first top control; the refresh() that runs from setBatchDefaults
        // may replace it.
        buttonBarStackLayout.topControl = compositeEditButtonBar;

        compositeEditButtonBarLeft = new Composite(compositeEditButtonBar, SWT.NONE);
        RowLayout rl = new RowLayout(SWT.HORIZONTAL);
        rl.marginHeight = 0;
        rl.marginWidth = 0;
        compositeEditButtonBarLeft.setLayout(new RowLayout(SWT.HORIZONTAL));
        compositeEditButtonBarLeft.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));


        compositeEditButtonBarRight = new Composite(compositeEditButtonBar, SWT.NONE);
        compositeEditButtonBarRight.setLayout(new RowLayout(SWT.HORIZONTAL));
        compositeEditButtonBarRight.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));


        // Button bar for batches past DRAFT: reconciliation actions on the left, CSV, PDF and
        // unlock on the right.
        compositeExportedButtonBar = new Composite(compositeStack, SWT.NONE);
        compositeExportedButtonBar.setLayout(new GridLayout(2, false));
        Composite compositeExportedButtonBarLeft = new Composite(compositeExportedButtonBar, SWT.NONE);
        compositeExportedButtonBarLeft.setLayout(new RowLayout(SWT.HORIZONTAL));
        compositeExportedButtonBarLeft.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

        FeatureManager featureManager = controller.getInjector().getInstance(FeatureManager.class);
        // Without the reconcile feature the whole left group (reconcile, statistics, select all,
        // reschedule) is hidden; the right group stays usable.
        if (!featureManager.canReconcile()) {
            compositeExportedButtonBarLeft.setVisible(false);
        }
        Composite compositeExportedButtonBarRight = new Composite(compositeExportedButtonBar, SWT.NONE);
        compositeExportedButtonBarRight.setLayout(new RowLayout(SWT.HORIZONTAL));
        compositeExportedButtonBarRight.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));


        // Read only for the show-hints setting below.
        ApplicationSettingsDao applicationSettingsDao = controller.getInjector().getInstance(ApplicationSettingsDao.class);

        Button btnNew = new Button(compositeEditButtonBarLeft, SWT.NONE);


        btnNew.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent ev) {

                // The limit is checked before anything is created, so a refused click leaves no
                // element in the store.
                if (controller.getFeatureManager().isBatchLimitReached(getBatch())) {
                    MessageDialog.openInformation(getShell(), Messages.BatchEditor_limitReached_title, NLS.bind(Messages.BatchEditor_limitReached_text,
                            controller.getFeatureManager().getBatchLimit(), controller.getFeatureManager().getProductName()));
                    return;
                }


                // The new element is persisted before it is linked or shown, so it has an id the
                // cancel branch can look it up by. Then it gets the batch, an end-to-end id, DAO
                // defaults, its own defaults and the currency chosen by the subclass.
                ElementType batchElement = dao.newInstance();
                dao.persist(batchElement);

                batchElement.setBatch(getBatch());
                batchElement.createEndToEndId();
                dao.setDefaults(batchElement);
                batchElement.initDefaults();
                updateCurrency(batchElement);

                DomainObjectEditorDialog<ElementType> dlg = new DomainObjectEditorDialog<>(getShell(), SWT.NONE, batchElement, controller);

                // On cancel the already persisted element must be undone: it is reloaded by id,
                // unlinked from the batch, removed from the entry list and deleted, and the batch
                // is merged so it no longer refers to it. Failures are only logged.
                if (dlg.open() != Dialog.OK) {
                    try {
                        ElementType oldElement = batchElement;

                        batchElement = dao.find(batchElement.getId());
                        batchElement.setBatch(null);
                        getBatch().getEntries().remove(oldElement);
                        batchElement.setBatch(null);
                        dao.removeGeneric(batchElement);

                        batch.set(batchDao.merge(getBatch()));
                    } catch (Exception e) {
                        log.error("Error while saving new element", e);
                    }
                } else {
                    // When the batch has no own IBAN yet, the subclass may derive the own account
                    // from the new element; a failure there is logged and the element is kept.
                    if (batchElement != null && StringUtils.isBlank(batchElement.getBatch().getAcct_Id_IBAN())) {
                        try {
                            updateOwnBankAccount(batchElement);
                        } catch (Exception e) {
                            log.error("Exception while updating own bank account using transation information", e);
                        }
                    }
                    // The merged, managed batch replaces the reference so later reads use the
                    // stored state.
                    batch.set(batchDao.merge(getBatch()));
                }


                // Runs on both branches so the table shows the added element or drops the
                // discarded one.
                refresh();

            }

        });
        btnNew.setText(Messages.BatchEditor_btnNew_text);
        // Hints are added only when the application settings ask for them.
        if (applicationSettingsDao.getApplicationSettings().isShowHints()) {

            GuiUtils.addHint(compositeEditButtonBarLeft, btnNew, null, Messages.BatchEditor_btnNew_hint);
        }


        Button btnAddGroup = new Button(compositeEditButtonBarLeft, SWT.PUSH);
        btnAddGroup.setText(Messages.BatchEditor_btnAddGroup_text);

        btnAddGroup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The template is dialog input only; setPersistEntity(false) keeps the editor
                // dialog from storing it.
                AddGroupTemplate groupTemplate = getNewGroupTemplate();

                final DomainObjectEditorDialog<AddGroupTemplate> editor = new DomainObjectEditorDialog<>(getShell(), SWT.NONE, groupTemplate, controller);
                editor.setPersistEntity(false);
                if (editor.open() == Dialog.OK) {
                    final AddGroupTemplate template = editor.getObject();
                    // An OK without a chosen group does nothing, not even a refresh.
                    if (template.getGroup() == null) {
                        return;
                    }
                    // Set by the subclass inside the worker and read only after pmd.run returns,
                    // when the worker has finished.
                    final AtomicReference<Boolean> limitReached = new AtomicReference<Boolean>(false);
                    try {

                        ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
                        pmd.open();
                        pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
                        // fork=true runs the work off the UI thread and cancelable=false hides
                        // cancel. Checked exceptions are wrapped in InvocationTargetException
                        // because run may only throw that or InterruptedException.
                        pmd.run(true, false, new IRunnableWithProgress() {
                            @Override
                            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                                monitor.beginTask(Messages.BatchEditor_busySaving, IProgressMonitor.UNKNOWN);
                                try {
                                    addTransactionsForGroupTemplate(template, limitReached);
                                } catch (Exception e1) {
                                    throw new InvocationTargetException(e1);
                                }
                            }
                        });

                    } catch (InvocationTargetException e1) {
                        controller.getErrorMessageHandler().handleInvocationTargetException(e1);
                    } catch (InterruptedException e1) {
                        controller.getErrorMessageHandler().handleDefault(e1);
                    }


                    // The limit message comes after the work, so the elements added before the
                    // limit was hit remain; refresh() runs even after an error.
                    if (limitReached.get()) {
                        MessageDialog.openInformation(getShell(), Messages.BatchEditor_limitReached_title, NLS.bind(Messages.BatchEditor_limitReached_text,
                                controller.getFeatureManager().getBatchLimit(), controller.getFeatureManager().getProductName()));
                    }


                    refresh();
                }
            }
        });

        btnEdit = new Button(compositeEditButtonBarLeft, SWT.NONE);

        btnEdit.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Shares the double-click path, so button and double click behave the same.
                modifyCurrentElementType();
            }

        });
        btnEdit.setText(Messages.BatchEditor_btnEdit_text);

        btnRemove = new Button(compositeEditButtonBarLeft, SWT.NONE);

        btnRemove.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Asks for confirmation and removes every selected element.
                removeCurrentElementType();
            }

        });
        btnRemove.setText(Messages.BatchEditor_btnRemove_text);


        /*
         *
         * Call extension for class implementing this one
         */
        addCustomButtons(compositeEditButtonBarLeft);

        Button btnExportBatch = new Button(compositeEditButtonBarLeft, SWT.NONE);

        btnExportBatch.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Starts with transaction limits enforced; see exportSelectedBatchToSEPA(boolean).
                exportSelectedBatchToSEPA();
            }

        });
        btnExportBatch.setText(Messages.BatchEditor_btnExportBatch_text);
        FontUtils.setBoldFont(btnExportBatch);


        /*
         * Construct a combo box to provide extended functionality
         */

        addSelectAllButton(compositeEditButtonBarLeft);

        // The combo is added to compositeEditButtonBarLeft, which the method reads from the field.
        addMoreActionsCombo(controller);

        // Added to both bars so CSV export is reachable whatever the batch status.
        addExportToCsvButton(compositeEditButtonBarRight);

        /*
         * Buttons for the exported files viewer
         */

        addExportToCsvButton(compositeExportedButtonBarRight);

        Button btnReconcileBatch = new Button(compositeExportedButtonBarLeft, SWT.NONE);


        btnReconcileBatch.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Applies one status to every entry of the batch without overwriting statuses
                // already set, per reconcileList.
                reconcileBatchManually();
            }

        });
        btnReconcileBatch.setText(Messages.BatchEditor_btnReconcileBatch_text);


        Button btnReconcileTx = new Button(compositeExportedButtonBarLeft, SWT.NONE);

        btnReconcileTx.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Applies the chosen status to the selected entries only and overwrites existing
                // statuses.
                reconcileSelectionManually();
            }

        });
        btnReconcileTx.setText(Messages.BatchEditor_btnReconcileTransaction_text);


        Button btnStats = new Button(compositeExportedButtonBarLeft, SWT.NONE);

        btnStats.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                showStatistics();
            }

        });
        btnStats.setText(Messages.BatchEditor_btnStats_text);


        addSelectAllButton(compositeExportedButtonBarLeft);

        Button btnReschedule = new Button(compositeExportedButtonBarLeft, SWT.NONE);

        btnReschedule.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                rescheduleReversed();
            }

        });
        btnReschedule.setText(Messages.BatchEditor_btnReschedule_text);
        FontUtils.setBoldFont(btnReschedule);

        Button btnExportPdf = new Button(compositeExportedButtonBarRight, SWT.NONE);

        btnExportPdf.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                exportToPdf();
            }

        });
        // Fixed text rather than a message key.
        btnExportPdf.setText("PDF");


        Button btnUnlock = new Button(compositeExportedButtonBarRight, SWT.NONE);

        btnUnlock.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Unlocking needs confirmation. It then sets DRAFT, saves, turns table validation
                // back on (init and the export turn it off for non-draft batches), and refreshes
                // so the editing bar returns and controls are re-enabled.
                if (!MessageDialog.openConfirm(getShell(), Messages.BatchEditor_confirmUnlock_title, Messages.BatchEditor_confirmUnlock_text)) {
                    return;
                }

                getBatch().setStatus(BatchStatus.DRAFT);
                saveWithBusyDialog();
                domainObjectTableViewer.setValidationEnabled(true);
                refresh();
                updateControls();

            }

        });
        btnUnlock.setText(Messages.BatchEditor_btnUnlock_text);


        /*
         * Grouping for the transactions viewer
         */
        TabFolder tabFolder = new TabFolder(this, SWT.NONE);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Composite compositeViewer = new Composite(tabFolder, SWT.NONE);
        compositeViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        compositeViewer.setLayout(new GridLayout(1, false));


        TabItem transactionTabItem = new TabItem(tabFolder, SWT.NONE);
        transactionTabItem.setText(Messages.BatchEditor_transactionTab_text);
        transactionTabItem.setControl(compositeViewer);

        lblTransViewer = new Label(compositeViewer, SWT.NONE);
        lblTransViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // The list provider reads through the batch reference, so after batch.set the table lists
        // the new instance's entries.
        DomainObjectListProvider<ElementType> listProvider = dao.getBatch(batch);
        IValidator<ElementType> elementValidator = elementTypeValidator;
        domainObjectTableViewer = new DomainObjectTableViewer<ElementType>(compositeViewer, SWT.NONE, listProvider, elementTypeClass, controller, elementValidator);
        // Gets the same shared reference as the list provider.
        domainObjectTableViewer.setMergeObjectForBatchUpdate(batch);

        // The default grid data lets the table fill the transactions tab.
        domainObjectTableViewer.setLayoutData(AutoPackingDialog.getDefaultGridData());

        TabItem exportedFilesTabItem = new TabItem(tabFolder, SWT.NONE);
        exportedFilesTabItem.setText(Messages.BatchEditor_grpExpFiles_text);
        // The exported-files tab gets its composite from addExportedFilesViewer, which also
        // creates exportedFilesViewer that refresh() relies on.
        exportedFilesTabItem.setControl(addExportedFilesViewer(tabFolder));

        // On the transactions tab both left bars are enabled and setButtonState then narrows edit
        // and remove to the selection. On the exported-files tab both left bars are disabled,
        // because their actions work on transaction rows.
        SelectionAdapter disableExportedButtons = new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {

                if (tabFolder.getSelection()[0] == transactionTabItem) {
                    GuiUtils.setEnabledRecursive(compositeEditButtonBarLeft, true, null);
                    GuiUtils.setEnabledRecursive(compositeExportedButtonBarLeft, true, null);
                    setButtonState();
                } else {

                    GuiUtils.setEnabledRecursive(compositeEditButtonBarLeft, false, null);
                    GuiUtils.setEnabledRecursive(compositeExportedButtonBarLeft, false, null);

                }
            }
        };
        tabFolder.addSelectionListener(disableExportedButtons);
        // Called once with a null event to set the initial state; the handler reads the tab folder
        // directly and never the event.
        disableExportedButtons.widgetSelected(null);


        // On any batch property change the table input is cleared while the table exists, and the
        // batch is saved and merged again. refresh() sits in finally so the view reloads even
        // after a rollback.
        propertyChangeListener = new PropertyChangeListener() {


            public void propertyChange(PropertyChangeEvent event) {
                if (!domainObjectTableViewer.getTableViewer().getTable().isDisposed()) {
                    domainObjectTableViewer.getTableViewer().setInput(null);
                    saveWithBusyDialog();
                }
                try {

                    controller.getGenericDao().merge(getBatch());
                } catch (RollbackException ex) {
                    controller.getErrorMessageHandler().handleRollbackException(ex);
                } catch (Exception ex) {
                    controller.getErrorMessageHandler().handleDefault(ex);
                } finally {
                    refresh();
                }
            }
        };


        /*
          Prevent loss of changes
         */
        BatchEditor.this.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent event) {
                saveWithBusyDialog();
            }
        });


        // Runs updateControls once, at the first paint, and then removes itself.
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {
                updateControls();
                removePaintListener(this);
            }

        });

        // Must follow the creation of propertyChangeListener, lblTransViewer and both viewers,
        // because it ends with refresh(), which uses all of them.
        setBatchDefaults();

        // Double-clicking a row opens the same editor as the edit button.
        domainObjectTableViewer.getTableViewer().addDoubleClickListener(new DoubleClickListener<ElementType>(domainObjectTableViewer, domainObjectTableViewer.getEditable()) {

            @Override
            public void doubleClick(DoubleClickEvent ev) {
                modifyCurrentElementType();
            }
        });


        // Batches already past DRAFT are shown without validation marks, because their entries can
        // no longer be edited here.
        if (getBatch().getStatus() != BatchStatus.DRAFT) {

            domainObjectTableViewer.setValidationEnabled(false);
        }
        // Cancels Return traversal on this composite so pressing Enter in the editor does not
        // trigger traversal, such as a default button of the shell.
        addTraverseListener(new TraverseListener() {

            @Override
            public void keyTraversed(TraverseEvent event) {
                if (SWT.TRAVERSE_RETURN == event.detail) {
                    event.doit = false;
                }

            }
        });


        // Keeps edit and remove in step with the table selection from here on.
        GuiUtils.bindButtonStateHandler(domainObjectTableViewer, this::setButtonState);
    }


    /**
     * Fields set in init() and reused by refresh() and the tab listener.
     */
    private Composite compositeEditButtonBarLeft;
    private Composite compositeEditButtonBarRight;
    private StackLayout buttonBarStackLayout;
    private Composite compositeEditButtonBar;
    private Composite compositeExportedButtonBar;
    private Composite compositeStack;


    /**
     * Delegates to GuiUtils with only the edit and remove buttons; the other button slots are
     * passed as null.
     */
    private void setButtonState() {
        GuiUtils.setButtonState(domainObjectTableViewer, btnEdit, btnRemove, null, null, null, false);
    }


    /**
     * Only used to fill the limit-exceeded message. A null limit prints INVALID when assertions
     * are disabled.
     */
    private String formatLimit(BigDecimal limit) {
        if (null == limit) {
            assert null != limit;
            return "INVALID";

        }
        return numberFormat.format(limit);
    }


    /**
     * The default entry point enforces transaction limits; only the limit-exceeded dialog retries
     * with them off.
     */
    private void exportSelectedBatchToSEPA() {
        exportSelectedBatchToSEPA(true);
    }

    /**
     * Exports in a worker and then, on the UI thread, reloads the exported batch and saves its
     * files. The worker reports precondition failures through flags instead of exceptions, and the
     * finally block turns the first raised flag into a dialog.
     */
    private void exportSelectedBatchToSEPA(boolean useTransactionLimits) {
        final BatchType b = getBatch();

        // A status other than DRAFT means the batch was exported before, so exporting again needs
        // confirmation.
        if (b.getStatus() != BatchStatus.DRAFT) {
            if (!MessageDialog.openConfirm(getShell(), Messages.BatchEditor_msgDoubleExport_title, Messages.BatchEditor_msgDoubleExport_text)) {
                return;
            }
        }

        // An empty batch is left as is without a message; nothing has been changed yet at this
        // point.
        if (0 == b.getEntries().size()) {
            return;
        }


        // Written inside the worker and checked after pmd.run returns. In finally they are tested
        // in this order: own account, IT identifier, invalid element, non-SEPA format; only the
        // first one that is set is handled.
        final AtomicReference<ElementType> errorElementRef = new AtomicReference<ElementType>();
        errorElementRef.set(null);

        final AtomicReference<Boolean> batchOwnBankAccountErr = new AtomicReference<Boolean>();
        batchOwnBankAccountErr.set(false);
        final AtomicReference<Boolean> formatITErr = new AtomicReference<Boolean>();
        formatITErr.set(false);

        final AtomicReference<Boolean> multiCurrExportErr = new AtomicReference<Boolean>();
        multiCurrExportErr.set(false);

        /*
         * Validation in the table viewer is disabled while the batch is exported.
         */

        try {

            // Turned off for the whole export. It is turned back on by each error branch in
            // finally and when the user declines to ignore limits.
            domainObjectTableViewer.setValidationEnabled(false);
            // Integer.MAX_VALUE means no export limit. Any other value only triggers a warning
            // before the export; it does not stop it.
            int limit = controller.getFeatureManager().getExportLimit();
            if (limit != Integer.MAX_VALUE) {
                showTransactionLimitWarning();
            }

            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            // The worker checks in order that the batch has an own IBAN, that a matching own
            // account exists, that IT-format accounts carry an organisation id, and that every
            // element validates. Only then does it merge and export.
            pmd.run(true, false, monitor -> {
                monitor.beginTask(Messages.BatchEditor_busyExporting, IProgressMonitor.UNKNOWN);


                if (StringUtils.isBlank(getBatch().getAcct_Id_IBAN())) {
                    batchOwnBankAccountErr.set(true);
                    return;
                }

                OwnBankAccount oba = controller.getOwnBankAccountDao().getByIban(b.getAcct_Id_IBAN());
                if (null == oba) {
                    batchOwnBankAccountErr.set(true);
                    return;
                }


                // isFormatIT is decided by the subclass; such accounts cannot be exported without
                // the organisation id, which the finally block then asks for.
                if (isFormatIT(oba) && StringUtils.isBlank(oba.getInitgPty_Id_OrgId_Othr_Id())) {
                    formatITErr.set(true);
                    return;
                }


                // Stops at the first invalid entry; finally selects it and opens its editor.
                ElementType errorElement = validateBatch();
                if (errorElement != null) {
                    errorElementRef.set(errorElement);
                    return;
                }


                /*
                 * The batch is merged first so the transactions are fetched again before exporting.
                 */
                try {
                    // merge returns a managed copy with freshly loaded entries. Dispatch goes by
                    // runtime class because the generic type cannot be tested directly.
                    Object mergedBatch = controller.getEntityManager().merge(b); // javac refuses casts of BatchType to a batch class
                    if (mergedBatch instanceof DirectDebitBatch) {
                        controller.getDirectDebitBatchService().exportDirectDebitBatch((DirectDebitBatch) mergedBatch, useTransactionLimits);
                    } else if (mergedBatch instanceof CreditTransferBatch) {

                        // With more than one allowed currency, a credit transfer batch that is not
                        // SEPA compliant is exported in the non-SEPA format set on the own
                        // account. BTL91 also needs the sequence state from the application
                        // settings. When no format is set, a flag makes finally ask for one.
                        if (controller.getInjector().getInstance(FeatureManager.class).getAllowedCurrencies().size() > 1 &&
                                !((CreditTransferBatch) mergedBatch).isSepaCompliant()) {
                            if (null == oba.getNonSepaCtFormat()) {
                                multiCurrExportErr.set(true);
                                return;
                            }

                            switch (oba.getNonSepaCtFormat()) {
                                case BTL91:
                                    Btl91SeqState btl91SeqState = controller.getInjector().getInstance(
                                            ApplicationSettingsDao.class).getApplicationSettings().getBtl91SeqState();

                                    controller.getCreditTransferBatchService().exportCreditTransferBatchToSepaAndBtl91(
                                            (CreditTransferBatch) mergedBatch, btl91SeqState, useTransactionLimits);
                                    break;
                                case CT_XML:
                                    controller.getCreditTransferBatchService().exportCreditTransferBatch(
                                            (CreditTransferBatch) mergedBatch, useTransactionLimits);
                                default:
                                    break;
                            }
                        } else {

                            // The common path: SEPA-compliant batches, or products allowing a
                            // single currency.
                            controller.getCreditTransferBatchService().exportCreditTransferBatch((CreditTransferBatch) mergedBatch, useTransactionLimits);
                        }

                    } else {
                        // The worker is not on the UI thread, so the dialog for an unsupported
                        // batch type goes through syncExec.
                        getDisplay().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.openInformation(getShell(), Messages.BatchEditor_exportNotImplemented_title,
                                        Messages.BatchEditor_exportNotImplemented_text);

                            }
                        });
                    }
                } catch (Exception e1) {
                    throw new InvocationTargetException(e1);
                }
            });


            // The services wrote the export through their own persistence work, so the cache is
            // cleared first and find below reads the stored result, not the stale merged copy.
            controller.getEntityManager().clear();
            controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();

            // These returns still pass through finally, which shows the matching dialog and
            // refreshes.
            if (batchOwnBankAccountErr.get()) {
                return;
            }
            if (formatITErr.get()) {
                return;
            }
            if (errorElementRef.get() != null) {
                return;
            }
            if (multiCurrExportErr.get()) {
                return;
            }

            // The reference is updated before the files are saved so that saveExportedFile and
            // showFileDetails see the exported batch.
            @SuppressWarnings("unchecked")
            BatchType exportedBatch = (BatchType) controller.getEntityManager().find(b.getClass(), b.getId());
            batch.set(exportedBatch);
            MessageDialog.openInformation(getShell(), Messages.BatchEditor_exportDone_title, NLS.bind(Messages.BatchEditor_exportDone_text,
                    exportedBatch.getMsgId()));

            /*
             * Save every exported file of the batch.
             */
            for (ExportedSepaXmlFile f : exportedBatch.getExportedFiles()) {
                // Each exported file is saved or located in turn, which may open a file dialog per
                // file.
                saveExportedFile(f);

            }
        } catch (InvocationTargetException e) {
            // When limits are exceeded, the message lists one line per exceeded kind with the
            // maximum this batch class has on the own account. With only the batch amount over,
            // for example, it holds one bullet, an empty line and the question. Yes reruns the
            // whole export without limits; no turns validation back on.
            if (e.getCause() != null && e.getCause() instanceof TransactionLimitExceededException) {
                String title = Messages.BatchEditor_limitExceeded_title;
                String msg = Messages.BatchEditor_limitExceeded_text;
                TransactionLimitExceededException ex = (TransactionLimitExceededException) e.getCause();


                OwnBankAccount oba = controller.getOwnBankAccountDao().getByIban(b.getAcct_Id_IBAN());
                assert null != oba;
                if (null == oba) return;

                TransactionLimits transactionLimits = oba.getTransactionLimits();
                assert null != transactionLimits;

                SepaExporter.TransactionLimitsResult validationResult = ex.getValidationResults();
                if (validationResult.batchAmountExceeded > 0) {
                    msg += "- " + NLS.bind(Messages.BatchEditor_limitBatchAmountExceeded_text, formatLimit(transactionLimits.maxAmountPerBatch(b.getClass()))) + System.lineSeparator();
                }
                if (validationResult.batchNumberExceeded > 0) {
                    msg += "- " + NLS.bind(Messages.BatchEditor_limitBatchNumberExceeded_text, transactionLimits.maxNumberPerBatch(b.getClass())) + System.lineSeparator();
                }

                if (validationResult.transactionAmountExceeded > 0) {
                    msg += "- " + NLS.bind(Messages.BatchEditor_limitTransactionAmountExceeded_text, formatLimit(transactionLimits.maxAmountPerTransaction(b.getClass()))) + System.lineSeparator();
                }
                msg += System.lineSeparator();
                msg += (Messages.BatchEditor_exportIgnoreLimits_text);

                if (MessageDialog.openQuestion(getShell(), title, msg)) {
                    // Recursive call with its own progress dialog and finally block; this call's
                    // finally still runs afterwards.
                    exportSelectedBatchToSEPA(false);
                } else {

                    domainObjectTableViewer.setValidationEnabled(true);
                }

                return;
            }
            // Any other cause goes to the central handler and is also logged.
            controller.getErrorMessageHandler().handleInvocationTargetException(e);
            log.error("Exception during export.", e.getCause());

        } catch (InterruptedException e) {
            log.error("Export was interrupted.", e.getCause());
        } catch (Exception e) {
            log.error("Exception during export.", e);
        } finally {

            // Runs on every outcome. Own-account errors show a message only. A missing IT
            // identifier opens an editor view of the own account and copies the merged account
            // into the batch on OK. An invalid element is selected, revealed and opened for
            // editing. A missing non-SEPA format opens a second view of the own account. refresh()
            // and updateControls always follow.
            if (batchOwnBankAccountErr.get()) {
                MessageDialog.openError(getShell(), Messages.BatchEditor_exportFailed_title, Messages.BatchEditor_exportFailed_text);
                domainObjectTableViewer.setValidationEnabled(true);
            } else if (formatITErr.get()) {
                MessageDialog.openError(getShell(), Messages.BatchEditor_cucCode_title, Messages.BatchEditor_cucCode_text);
                OwnBankAccountDao dao = controller.getInjector().getInstance(OwnBankAccountDao.class);


                OwnBankAccount ownBankAccount = dao.getByIban(b.getAcct_Id_IBAN());
                OwnBankAccountCUCView view = new OwnBankAccountCUCView(ownBankAccount);
                DomainObjectEditorDialog<OwnBankAccountCUCView> dlg = new DomainObjectEditorDialog<OwnBankAccountCUCView>(getShell(), SWT.NONE, view, controller);
                dlg.setPersistEntity(false);
                if (dlg.open() == Dialog.OK) {
                    OwnBankAccount newOba = dao.merge(ownBankAccount);
                    b.copyOwnBankAccount(newOba);
                }
                domainObjectTableViewer.setValidationEnabled(true);
            } else if (errorElementRef.get() != null) {

                domainObjectTableViewer.getTableViewer().setSelection(new StructuredSelection(errorElementRef.get()));
                domainObjectTableViewer.getTableViewer().reveal(errorElementRef.get());
                domainObjectTableViewer.setFocus();
                MessageDialog.openError(getShell(), Messages.BatchEditor_exportFailed_title, Messages.BatchEditor_exportFailed_text);
                domainObjectTableViewer.modifyCurrentTableEntry();
                domainObjectTableViewer.setValidationEnabled(true);
            } else if (true == multiCurrExportErr.get()) {
                MessageDialog.openError(getShell(), Messages.BatchEditor_nonSepaCtFormat_title, Messages.BatchEditor_nonSepaCtFormat_text);
                OwnBankAccountDao dao = controller.getInjector().getInstance(OwnBankAccountDao.class);

                OwnBankAccount ownBankAccount = dao.getByIban(b.getAcct_Id_IBAN());
                OwnBankAccountNonSepaCtFormatView view = new OwnBankAccountNonSepaCtFormatView(ownBankAccount);
                DomainObjectEditorDialog<OwnBankAccountNonSepaCtFormatView> dlg = new DomainObjectEditorDialog<OwnBankAccountNonSepaCtFormatView>(getShell(), SWT.NONE, view, controller);
                dlg.setPersistEntity(false);
                if (dlg.open() == Dialog.OK) {
                    OwnBankAccount newOba = controller.getInjector().getInstance(OwnBankAccountDao.class).merge(ownBankAccount);
                    b.copyOwnBankAccount(newOba);
                }
                domainObjectTableViewer.setValidationEnabled(true);
            }

            refresh();
            updateControls();
        }
    }

    /*
     *
     * Buttons for table manipulation
     */

    private void addSelectAllButton(Composite parent) {
        Button btnSelectAll = new Button(parent, SWT.NONE);

        btnSelectAll.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                domainObjectTableViewer.getTableViewer().getTable().selectAll();
                setButtonState();
            }
        });
        btnSelectAll.setText(Messages.BatchEditor_btnSelectAll_text);

    }

    /**
     * Reschedules the batch's reversed transactions; rescheduleReversed shows the counts returned
     * here.
     */
    protected abstract ReconciliationService.RescheduleResult<BatchType> rescheduleInternal();

    private void addExportToCsvButton(Composite parent) {


        Button btnExportCsv = new Button(parent, SWT.NONE);
        btnExportCsv.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                exportToCsv();
            }

        });
        btnExportCsv.setText(Messages.BatchEditor_btnExport_text);


    }

    /**
     * The statistics are computed inside syncExec, on the UI thread, while the progress dialog is
     * open; the result comes back through ref. On failure the error is reported and no statistics
     * dialog opens.
     */
    private void showStatistics() {

        final AtomicReference<List<ReportingService.ReconciliationStatusStats>> ref = new AtomicReference<>(null);
        try {

            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            pmd.run(true, false, monitor -> {
                monitor.beginTask(Messages.BatchEditor_busySaving, IProgressMonitor.UNKNOWN);
                pmd.getShell().getDisplay().syncExec(() -> {

                    ReportingService srv = controller.getInjector().getInstance(ReportingService.class);

                    List<ReportingService.ReconciliationStatusStats> statList = srv.getReconciliationStatusStats(getBatch());
                    ref.set(statList);
                });

            });
        } catch (InvocationTargetException | InterruptedException e1) {
            controller.getErrorMessageHandler().handleDefault(e1);
            return;
        }

        ReconciliationStatusStatsDialog rssd = new ReconciliationStatusStatsDialog(getShell(), ref.get());
        rssd.open();
    }

    /**
     * Offers to open support when the user agrees to the license-expired question.
     */
    private void showLicenseExpiredDialog() {
        if (MessageDialog.openQuestion(getShell(), Messages.MainWindow_licenseExpired_title, Messages.MainWindow_licenseExpired_text)) {
            MainWindow.launchSupport(controller.getInjector().getInstance(SupportService.class));
        }
    }

    private void reconcileBatchManually() {
        // Copies the entries into a new list; forceOverwrite=false and no preset status open the
        // status dialog in batch mode.
        reconcileList(new ArrayList<>(getBatch().getEntries()), false, null);
    }

    private void reconcileSelectionManually() {
        FeatureManager featureManager = controller.getInjector().getInstance(FeatureManager.class);
        if (featureManager.licenseExpired()) {
            showLicenseExpiredDialog();
            return;
        }

        // An empty selection returns silently.
        List<ElementType> list = domainObjectTableViewer.getSelection();

        if (list.size() == 0) {
            return;
        }

        ReconciliationStatus curStatus = null;
        // The current status is preset only when exactly one entry is selected; with several,
        // their statuses may differ.
        if (list.size() == 1) {
            curStatus = list.get(0).getReconciliationStatus();
        }
        reconcileList(list, true, curStatus);
    }


    /**
     * forceOverwrite selects the dialog mode (batch mode when false) and is passed on to the
     * service. Cancelling the dialog returns before the try, so no refresh runs. Once a status is
     * chosen, refresh() runs whatever the outcome.
     */
    private void reconcileList(List<ElementType> list, boolean forceOverwrite, ReconciliationStatus defaultStatus) {
        FeatureManager featureManager = controller.getInjector().getInstance(FeatureManager.class);
        if (featureManager.licenseExpired()) {
            showLicenseExpiredDialog();
            return;
        }

        ReconcilationStatusSelectionDialog dlg = new ReconcilationStatusSelectionDialog(getShell());
        dlg.setBatchMode(!forceOverwrite);
        dlg.setReconciliationStatus(defaultStatus);

        if (dlg.open() != Dialog.OK) {
            return;
        }

        ReconciliationStatus status = dlg.getReconciliationStatus();

        try {
            ReconciliationService reconciliationService = controller.getInjector().getInstance(ReconciliationService.class);


            try {
                new ProgressMonitorDialog(getShell()).run(true, false, monitor -> {
                    monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);


                    try {
                        // Errors are handled inside the worker; rollbacks get their own message,
                        // everything else the default one.
                        reconciliationService.setReconciliationStatus(list, status, forceOverwrite);
                    } catch (RollbackException e1) {
                        controller.getErrorMessageHandler().handleRollbackException_remove(e1);
                    } catch (Exception e1) {
                        controller.getErrorMessageHandler().handleDefault(e1);
                    }
                });
            } catch (Exception e) {


                log.error("Error while reconciling transactions", e);
            }
        } finally {

            refresh();
        }
    }

    protected void rescheduleReversed() {

        FeatureManager featureManager = controller.getInjector().getInstance(FeatureManager.class);
        if (featureManager.licenseExpired()) {
            showLicenseExpiredDialog();
            return;
        }

        // The provider is used in finally to clear the persistence context after the service wrote
        // the rescheduled data.
        Provider<EntityManager> em = controller.getEntityManagerProvider();
        try {
            // Starts with an empty result so the statistics dialog can still be filled when
            // rescheduleInternal throws, in which case the handler has already reported the error.
            final AtomicReference<ReconciliationService.RescheduleResult<BatchType>> result = new AtomicReference<>(new ReconciliationService.RescheduleResult<>());

            new ProgressMonitorDialog(getShell()).run(true, false, monitor -> {
                monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);

                try {
                    result.set(rescheduleInternal());
                } catch (RollbackException e1) {
                    controller.getErrorMessageHandler().handleRollbackException_remove(e1);
                } catch (Exception e1) {
                    controller.getErrorMessageHandler().handleDefault(e1);
                }
            });

            MessageDialog.openInformation(getShell(), Messages.BankStatements_rescheduleStatistics_title, NLS.bind(Messages.BankStatements_rescheduleStatistics_text,
                    new Object[]{
                            Long.toString(result.get().nrTransactions),
                            Long.toString(result.get().nrBatches)
                    }));

        } catch (Exception e) {
            log.error("Error while rescheduling transactions", e);
        } finally {


            // Cleared and evicted so refresh() reloads the rescheduled transactions and batches.
            em.get().clear();
            em.get().getEntityManagerFactory().getCache().evictAll();

            refresh();
        }
    }

    /**
     * Sets the currency of a newly created element before its editor opens.
     */
    protected abstract void updateCurrency(ElementType element);

    private String[] pdfExtension = new String[]{"*.pdf"};
    private String[] filterNames = new String[]{"PDF (*.pdf)"};

    /**
     * Offers a save dialog named after the message id, builds a PDF with the subclass's FOP
     * exporter in a worker, and reports success or failure.
     */
    protected void exportToPdf() {
        FileDialogDelegator fileDialog = new FileDialogDelegator(getShell(), SWT.SAVE);

        final BatchType b = getBatch();

        if (null != b.getMsgId()) {
            // Every character outside letters, digits and underscore becomes "_", e.g. "MSG-01/A"
            // becomes "MSG_01_A".
            fileDialog.setFileName(b.getMsgId().replaceAll("\\W", "_"));

        }

        fileDialog.setText(com.zennofen.gui.Messages.ExportProfileDialog_choseFile);
        fileDialog.setFilterExtensions(pdfExtension);
        fileDialog.setFilterNames(filterNames);
        fileDialog.setOverwrite(true);

        String selected = fileDialog.open();

        if (selected == null) {
            return;
        }

        File file = new File(selected);

        // An existing file that cannot be written ends the export without a message.
        if (!file.canWrite() && file.exists()) {
            return;
        }

        FopExporter<BatchType> pdfExporter = getFopExporter(controller.getApplicationSettingsDao().getApplicationSettings());

        final Path pdfPath = file.toPath();
        try {


            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            pmd.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Messages.BatchEditor_busySaving, IProgressMonitor.UNKNOWN);

                    pdfExporter.setBatch(getBatch());

                    // Advanced fields appear in the PDF only for the ULTIMATE and ULTIMATE_DEMO
                    // products.
                    switch (controller.getFeatureManager().getProduct()) {
                        case ULTIMATE:
                        case ULTIMATE_DEMO:
                            pdfExporter.setShowAdvancedFields(true);
                            break;
                        default:
                            pdfExporter.setShowAdvancedFields(false);
                            break;
                    }
                    try {
                        // FOP, JAXB, IO, URI and transform errors are logged and wrapped so the
                        // catch below shows one failure dialog.
                        pdfExporter.export(Files.newOutputStream(pdfPath), "application/pdf");
                    } catch (FOPException | JAXBException | IOException | URISyntaxException
                            | TransformerException ex) {
                        log.error("Error while exporting batch to pdf.", ex);
                        throw new InvocationTargetException(ex);
                    }
                }
            });

            MessageDialog.openInformation(getShell(), Messages.BatchEditor_exportDone_title, Messages.BatchEditor_exportDone_title);
        } catch (InvocationTargetException | InterruptedException e) {
            MessageDialog.openError(getShell(), Messages.BatchEditor_exportFailed_title, Messages.BatchEditor_exportFailedWrite_text);
            return;
        }
    }

    protected abstract FopExporter<BatchType> getFopExporter(ApplicationSettings settings);

    /**
     * Merges the current batch. fork=false runs the merge on the UI thread, so this also works
     * from the dispose listener. The listener is detached first and only comes back with the next
     * refresh().
     */
    protected void saveWithBusyDialog() {
        try {
            getBatch().removeCopyPropertyChangeListener(propertyChangeListener);
            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            pmd.run(false, false, monitor -> {
                monitor.beginTask(Messages.BatchEditor_busySaving, IProgressMonitor.UNKNOWN);
                controller.getGenericDao().merge(batch.get());
                monitor.done();
            });
        } catch (InvocationTargetException | InterruptedException e1) {
            controller.getErrorMessageHandler().handleDefault(e1);
        }
    }

    /**
     * The first entry is a placeholder label. Choosing another entry runs the matching built-in
     * action, passes the text to customActionHandler, and resets the combo to the placeholder.
     */
    private void addMoreActionsCombo(final Controller controller) {
        final ComboViewer actionComboViewer = new ComboViewer(compositeEditButtonBarLeft, SWT.PUSH);

        // Tags the combo with a key that SWTBot tests use to find it.
        actionComboViewer.getCombo().setData("org.eclipse.swtbot.widget.key", Messages.BatchEditor_btnMoreActions);

        actionComboViewer.setContentProvider(ArrayContentProvider.getInstance());
        actionComboViewer.setLabelProvider(new LabelProvider() {

            public String getText(Object element) {
                return element.toString();
            }
        });
        actionComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(final SelectionChangedEvent event) {

                IStructuredSelection sel = (IStructuredSelection) event.getSelection();

                String str = (String) sel.getFirstElement();

                // Resetting the selection at the end fires this listener again with the
                // placeholder, and this return stops that second pass.
                if (Messages.BatchEditor_btnMoreActions.equals(str)) {
                    return;
                }
                if (Messages.BatchEditor_btnFillIn_text.equals(str)) {
                    fillInCurrentSelection();
                } else if (Messages.BatchEditor_btnImportInPeerBankAccounts_text.equals(str)) {
                    importInPeerBankAccounts(controller);
                } else if (Messages.BatchEditor_btnGroupAdd_text.equals(str)) {
                    addCurrentSelectionToGroup();
                }
                // Called for every non-placeholder choice, built-in ones too, so subclasses must
                // ignore texts they do not handle.
                customActionHandler(str);
                actionComboViewer.setSelection(new StructuredSelection(Messages.BatchEditor_btnMoreActions));
                if (!domainObjectTableViewer.isDisposed()) {
                    domainObjectTableViewer.forceFocus();
                }
            }
        });

        List<String> list = new ArrayList<String>();
        list.add(Messages.BatchEditor_btnMoreActions);
        list.add(Messages.BatchEditor_btnFillIn_text);
        list.add(Messages.BatchEditor_btnImportInPeerBankAccounts_text);
        list.add(Messages.BatchEditor_btnGroupAdd_text);

        // Subclasses add their entries here, after the built-in ones.
        addCustomAction(list);

        actionComboViewer.setInput(list);
        actionComboViewer.setSelection(new StructuredSelection(Messages.BatchEditor_btnMoreActions));

        /*
         *  Size the combo so that its label fits.
         */
        int stringWidth = getBtnMoreWidth(actionComboViewer);

        RowData layoutData = new RowData();

        layoutData.width = stringWidth;
        actionComboViewer.getCombo().setLayoutData(layoutData);


    }

    /**
     * Calculate desired width of "More" button in the toolbar.
     * <p>
     *
     * @param actionComboViewer
     * @return
     */
    private int getBtnMoreWidth(final ComboViewer actionComboViewer) {
        // The GC holds a native resource and is disposed right after measuring.
        GC gc = new GC(actionComboViewer.getCombo());
        int stringWidth = gc.stringExtent(Messages.BatchEditor_btnMoreActions).x;
        gc.dispose();

        // The pixel width is scaled by 2.2 on cocoa and gtk and by 1.1 elsewhere, and truncated
        // because the field is an int. A 60 px label gives 132 on cocoa or gtk; a 55 px label
        // gives 60 elsewhere (60.5 cut down).
        String platform = SWT.getPlatform();
        if ("cocoa".equals(platform)) {
            stringWidth *= 2.2;
        } else if ("gtk".equals(platform)) {
            stringWidth *= 2.2;
        } else {
            stringWidth *= 1.1;
        }
        return stringWidth;
    }

    /**
     * Hook with no default entries; subclasses append action texts to the list.
     */
    protected void addCustomAction(final List<String> list) {

    }

    /**
     * Hook with no default action; receives every chosen entry except the placeholder.
     */
    protected void customActionHandler(String str) {
    }

    /**
     * Displays custom dialog to add transactions to a group
     *
     * @return Object with necessary information for the selected dialog.
     */
    protected abstract AddGroupTemplate getNewGroupTemplate();

    /**
     * Add transactions to a group with the information given from the AddGroupTemplate.
     *
     * @param template
     */
    protected abstract void addTransactionsForGroupTemplate(AddGroupTemplate template, AtomicReference<Boolean> limitReached) throws Exception;


    /**
     * Receives a profile already set to identity mapping, default date format, ";" separator and
     * default decimal separator.
     */
    protected abstract ExportProfileDialog<? extends ImportProfile> getExportProfileDialog(ImportProfile defaultImportProfile);

    /**
     * Try to meet the requirements for a valid batch by setting sensible defaults
     * to unset fields.
     */

    protected abstract void tryToCompleteBatch() throws Exception;

    /**
     * Validates all elements of the batch.
     *
     * @return the first invalid element, or null if all elements are valid
     */
    protected ElementType validateBatch() {
        // Checks entries in the order the batch returns them and stops at the first one whose
        // status is not OK. Returns null for an empty batch. The export calls it from its worker
        // thread.
        for (ElementType e : getBatch().getEntries()) {
            if (!elementTypeValidator.validate(e).isOK()) {
                return e;
            }
        }
        return null;
    }

    /**
     * Default custom button. Cancelling the confirmation returns inside the try, so the finally
     * block still refreshes, as it does after a failed completion.
     */
    protected void addCustomButtons(Composite compositeToolbar) {
        Button btnAutoFillIn = new Button(compositeToolbar, SWT.NONE);

        btnAutoFillIn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {

                try {
                    if (!confirmAutoCompleteBatch()) {
                        return;
                    }
                    tryToCompleteBatch();
                } catch (Exception e) {
                    log.error("Cannot fix batch automatically", e);
                } finally {
                    refresh();
                }
            }


        });

        btnAutoFillIn.setText(Messages.BatchEditor_btnAutoFillin);
    }


    /**
     * Called before the batch is completed automatically.
     *
     * @return true to go on with completing the batch
     */

    protected abstract boolean confirmAutoCompleteBatch();


    /**
     * The list provider copies the exported files of whatever batch getBatch returns, so the
     * viewer follows refresh() without being handed the new batch.
     */
    private Composite addExportedFilesViewer(Composite parent) {
        compositeExportedFiles = new Composite(parent, SWT.NONE);
        compositeExportedFiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        GridLayout gl_compositeExportedFiles = new GridLayout(1, false);
        compositeExportedFiles.setLayout(gl_compositeExportedFiles);


        DomainObjectListProvider<ExportedSepaXmlFile> listProvider = new DomainObjectListProvider<ExportedSepaXmlFile>() {

            @Override
            public List<ExportedSepaXmlFile> getList() {
                return new ArrayList<ExportedSepaXmlFile>(getBatch().getExportedFiles());
            }
        };
        exportedFilesViewer = new ExportedFileViewer<ExportedSepaXmlFile>(compositeExportedFiles, SWT.NONE, listProvider,
                ExportedSepaXmlFile.class, controller, new ExportedFileValidator<>(ExportedSepaXmlFile.class));
        GridData gd_exportedFilesViewer = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        // Keeps the exported-files table at least about 100 pixels high.
        gd_exportedFilesViewer.heightHint = 100;
        exportedFilesViewer.setLayoutData(gd_exportedFilesViewer);
        exportedFilesViewer.getTableViewer().addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {

                ExportedFile exportedFile = exportedFilesViewer.getSelectedElement();

                if (exportedFile == null) {
                    return;
                }
                // Double click saves again only when the user may pick the output path; otherwise
                // files are written to the export directory automatically.
                if (isAllowedToChooseOutput()) {

                    saveExportedFile(exportedFile);

                }
            }
        });
        return compositeExportedFiles;
    }

    /**
     * Shows the payment groups first. It then reuses the file at the exported file's URL if that
     * is a readable regular file. Otherwise it picks a target and writes the file, optionally with
     * a hash. Finally it opens the containing folder in the system file manager.
     */
    private void saveExportedFile(ExportedFile exportedFile) {

        showFileDetails(exportedFile);


        File file = null;
        URL url = exportedFile.getUrl();
        if (url != null) {
            // toURI().getPath() decodes escapes such as "%20" into spaces, which URL.getPath
            // keeps. When the URL is not a valid URI, the raw path stays.
            String path = url.getPath();
            try {
                URI uri = url.toURI();
                path = uri.getPath();

            } catch (URISyntaxException e) {

            }

            file = new File(path);

            // A directory or unreadable path is treated as if no file existed, so the file is
            // written again.
            if (!file.isFile() || !file.canRead()) {
                file = null;
            }
        }

        if (file == null) {
            Matcher matcher = txtFilenamePattern.matcher(exportedFile.getName());
            if (matcher.find()) {
                file = getExportFile(new String[]{"BTL91 (*.txt)", Messages.BatchEditor_exportDialog_allFileTypes}, new String[]{"*.txt", "*"}, exportedFile.getName());
            } else {

                file = getExportFile(new String[]{"SEPA XML (*.xml)", Messages.BatchEditor_exportDialog_allFileTypes}, new String[]{"*.xml", "*"}, exportedFile.getName());
            }
            /*
             * If cancel hit
             */
            if (file == null) {
                // A null target without user choice means no writable export directory, so the
                // user is told that nothing was written. A dialog the user cancelled ends quietly.
                if (!isAllowedToChooseOutput()) {
                    MessageDialog.openWarning(getShell(), Messages.BatchEditor_outputNotWritten_title, Messages.BatchEditor_outputNotWritten_text);
                }
                return;
            }
            try {
                SepaFileSaver fileSaver = controller.getInjector().getInstance(SepaFileSaver.class);
                OwnBankAccountDao obaDao = controller.getInjector().getInstance(OwnBankAccountDao.class);
                FeatureManager featureManager = controller.getInjector().getInstance(FeatureManager.class);
                HashType appendHashType = null;


                // A hash type is chosen only when the feature is on and an own account matches the
                // batch IBAN; otherwise null is passed and no hash is appended.
                if (featureManager.isAppendHash() && null != getBatch()) {
                    OwnBankAccount oba = obaDao.getByIban(getBatch().getAcct_Id_IBAN());
                    if (null != oba) {
                        appendHashType = getAppendedHashType(oba);
                    }
                }

                fileSaver.saveFile(file, exportedFile, appendHashType);

            } catch (IOException e) {
                controller.getErrorMessageHandler().handleDefault(e);
            } finally {
                // Refreshes the exported-files table after every save attempt.
                exportedFilesViewer.refresh();
            }
        }

        // Skipped in test mode and when paths are chosen automatically. On Windows, explorer is
        // asked to select the file; elsewhere the parent folder is opened through
        // java.awt.Desktop. Failures are ignored.
        if (!Controller.isInTestMode() && isAllowedToChooseOutput()) {
            if ("win32".equals(SWT.getPlatform())) {
                try {
                    String[] cmd = {"explorer.exe", "/select,\"" + file.getCanonicalPath() + "\""};

                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                    // Ignore exception
                }
            } else if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file.getParentFile());
                } catch (IOException e) {
                    // Ignore exception
                }
            }
        }

    }

    /**
     * Decides which hash, if any, is appended when an exported file is saved for this own account.
     */
    protected abstract HashType getAppendedHashType(OwnBankAccount oba);


    /**
     * Pops up a dialog with information on all payment groups referenced by this exported file.
     *
     * @param exportedFile
     */
    private void showFileDetails(ExportedFile exportedFile) {

        // Only the exact classes DirectDebitBatch and CreditTransferBatch are supported; any other
        // class, subclasses included, returns without a dialog.
        if (null == batch.get()) {
            return;
        }
        List<PaymentGroupInformationModelTemplate> groups = null;

        if (batch.get().getClass().equals(DirectDebitBatch.class)) {
            DirectDebitBatchService ddbs = controller.getDirectDebitBatchService();
            groups = ddbs.getPaymentGroups(exportedFile);
        } else if (batch.get().getClass().equals(CreditTransferBatch.class)) {
            CreditTransferBatchService ctbs = controller.getCreditTransferBatchService();
            groups = ctbs.getPaymentGroups(exportedFile);
        } else {
            return;
        }
        // The dialog opens only when the file spans more than one payment group.
        if (groups.size() <= 1) {
            return;
        }

        Dialog groupDialog = new PaymentGroupInformationDialog(getShell(), controller, groups);
        groupDialog.open();

    }


    /**
     * Fills in end-to-end ids only where they are null, keeps existing ones, and merges the batch
     * once afterwards.
     */
    protected void generateEndToEndIds() {

        for (ElementType e : batch.get().getEntries()) {

            if (e.getEndToEndId() == null) {

                e.createEndToEndId();
            }
        }

        controller.getGenericDao().merge(batch.get());
    }


    /**
     * Runs fillInElement for each element in a worker, with one progress step per element. The
     * finally merge keeps whatever was filled in even after an error or interrupt.
     */
    protected void fillIn(final Collection<ElementType> elements) {

        try {

            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            pmd.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                    monitor.beginTask(Messages.BatchEditor_busyUsingAddressbook, elements.size());

                    for (ElementType e : elements) {
                        fillInElement(e);
                        monitor.worked(1);
                    }
                }
            });
        } catch (InvocationTargetException e1) {
            controller.getErrorMessageHandler().handleInvocationTargetException(e1);
        } catch (InterruptedException e1) {
        } finally {
            controller.getGenericDao().merge(batch.get());
        }
    }

    /**
     * Moves the execution dates of the given elements to the next possible date where they are earlier.
     *
     * @param elements
     */

    protected void fixExecutionDates(final Collection<ElementType> elements) {

        // Direct debits use the collection date and the direct-debit validator; every other
        // element is treated as a credit transfer and uses the execution date. Dates only move
        // forward: a date earlier than the next possible date is raised to it, while later dates
        // are left alone.
        try {

            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            pmd.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                    monitor.beginTask(Messages.BatchEditor_busyImporting, elements.size());

                    /*
                      The validator is cast to the type matching the element.
                     */
                    @SuppressWarnings({"rawtypes", "unchecked"})
                    Validator eValidator = elementTypeValidator;
                    // Elements are taken as Object so that they can be tested with instanceof
                    // against concrete classes.
                    for (Object e : elements) { // javac refuses casts of ElementType to an element class

                        if (e instanceof DirectDebitInitiation) {
                            DirectDebitInitiation ddi = (DirectDebitInitiation) e;
                            // Receives the minimum number of days from the validator; it is not
                            // used here.
                            AtomicReference<Integer> daysMinimum = new AtomicReference<>();

                            LocalDate nextPossibleDate = ((DirectDebitInitiationValidator) eValidator).getNextPossibleDate(ddi, daysMinimum);


                            if (ddi.getReqdColltnDt().isBefore(nextPossibleDate)) {
                                ddi.setReqdColltnDt(nextPossibleDate);
                            }
                        } else {
                            CreditTransferInitiation cti = (CreditTransferInitiation) e;
                            LocalDate nextPossibleDate = ((CreditTransferInitiationValidator) eValidator).getNextPossibleDate(cti);

                            if (cti.getReqdExctnDt().isBefore(nextPossibleDate)) {
                                cti.setReqdExctnDt(nextPossibleDate);
                            }
                        }
                        monitor.worked(1);

                    }

                }
            });
        } catch (InvocationTargetException e1) {
            controller.getErrorMessageHandler().handleInvocationTargetException(e1);
        } catch (InterruptedException e1) {
        } finally {
            // Merges in finally so dates already moved are kept even if the loop failed.
            controller.getGenericDao().merge(batch.get());
        }
    }

    protected void fillInCurrentSelection() {

        try {

            // Validation is off while filling in. The finally block turns it back on and reloads
            // the table even when the selection was empty.
            domainObjectTableViewer.setValidationEnabled(false);
            List<ElementType> elements = domainObjectTableViewer.getSelection();

            if (elements.size() == 0) {
                return;
            }

            fillIn(elements);
        } finally {
            domainObjectTableViewer.setValidationEnabled(true);
            if (!domainObjectTableViewer.getTableViewer().getTable().isDisposed()) {
                domainObjectTableViewer.getTableViewer().setInput(null);
            }
            domainObjectTableViewer.refresh();
        }
    }

    /**
     * Completes one element, for example from the address book, and runs inside fillIn's worker
     * thread.
     */
    protected abstract void fillInElement(ElementType element);

    /**
     * Needs a non-empty selection and a chosen group. It asks whether duplicates should be
     * inserted, lets the service import the elements in a worker, and always shows the three
     * counts, also after a failure, with whatever the service had counted by then.
     */
    private void addToGroup(Collection<ElementType> elements) {
        if (null == elements || elements.size() < 1) {
            MessageDialog.openWarning(getShell(), Messages.BatchEditor_selectMultipleTransactions_title, Messages.BatchEditor_selectMultipleTransactions_text);
            return;

        }

        final PeerBankAccountGroup group = getGroup();

        if (null == group) {
            MessageDialog.openError(getShell(), Messages.BatchEditor_selectGroup_title, Messages.BatchEditor_selectGroup_text);
            return;
        }

        boolean insertDups = false;
        if (MessageDialog.openQuestion(getShell(), Messages.BatchEditor_importDuplicates_title, Messages.BatchEditor_importDuplicates_text)) {
            insertDups = true;
        }

        final boolean insertDuplicates = insertDups;

        // Filled in by the service from the worker thread and read after the dialog closes.
        final AtomicReference<Long> nrAdded = new AtomicReference<Long>(0L);
        final AtomicReference<Long> nrAlreadyInGroup = new AtomicReference<Long>(0L);
        final AtomicReference<Long> nrNotAdded = new AtomicReference<Long>(0L);

        final PeerBankAccountService pbaService = controller.getPeerBankAccountService();
        try {
            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            pmd.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(Messages.BatchEditor_busySaving, elements.size());


                    try {
                        pbaService.importTransactionIntoGroup(group, elements, insertDuplicates, nrAdded, nrAlreadyInGroup, nrNotAdded);
                    } catch (Exception e) {
                        throw new InvocationTargetException(e);
                    }
                }
            });

        } catch (InvocationTargetException | InterruptedException e) {
            MessageDialog.openError(getShell(), Messages.BatchEditor_importInGroupFailed_title, Messages.BatchEditor_importInGroupFailed_text);
        }

        MessageDialog.openInformation(getShell(), Messages.BatchEditor_importInGroupResult_title, NLS.bind(Messages.BatchEditor_importInGroupResult_text,
                new Object[]{nrAdded.get(), nrAlreadyInGroup.get(), nrNotAdded.get()}));
    }

    /**
     * Imports the selected peer accounts first so they exist before addToGroup adds the
     * transactions. With an empty selection the import does nothing and addToGroup warns.
     */
    protected void addCurrentSelectionToGroup() {

        try {
            domainObjectTableViewer.setValidationEnabled(false);
            List<ElementType> elements = domainObjectTableViewer.getSelection();

            importAccounts(controller, elements);

            addToGroup(elements);
        } finally {
            domainObjectTableViewer.setValidationEnabled(true);
            domainObjectTableViewer.getTableViewer().setInput(null);
            domainObjectTableViewer.refresh();
        }
    }


    /**
     * DRAFT batches get editable own-account fields, the validation check box and an enabled
     * table; all other statuses lock them.
     */
    private void updateControls() {


        if (getBatch().getStatus() == BatchStatus.DRAFT) {
            GuiUtils.setEnabledRecursive(compositeOwnBankAccount, true, GuiUtils.LABELS);
            compositeValidation.setVisible(true);
            domainObjectTableViewer.setEnabled(true);
        } else {
            GuiUtils.setEnabledRecursive(compositeOwnBankAccount, false, GuiUtils.LABELS);
            compositeValidation.setVisible(false);
            domainObjectTableViewer.setEnabled(false);
        }
    }

    /**
     * The table opens its editor for the current entry first. Afterwards, with exactly one row
     * selected and no own IBAN on the batch, the subclass may derive the own account from that
     * row.
     */
    protected void modifyCurrentElementType() {
        domainObjectTableViewer.modifyCurrentTableEntry();
        List<ElementType> selection = domainObjectTableViewer.getSelection();
        ElementType sel = null;
        if (selection.size() == 1) {
            sel = selection.get(0);
        }

        /*
         * If the batch has no own bank account yet, try to set it from the selected transaction.
         */

        if (sel != null && StringUtils.isBlank(sel.getBatch().getAcct_Id_IBAN())) {
            try {
                updateOwnBankAccount(sel);
            } catch (Exception e) {
                log.error("Exception while updating own bank account using transation information", e);
            }
        }


        refresh();
    }

    /*
     * Update own bank account by using the transaction information if available
     */
    protected abstract void updateOwnBankAccount(ElementType element) throws Exception;

    /**
     * An empty selection only shows a hint. After confirmation every selected element is removed
     * from the batch in one call and the table is reloaded.
     */
    protected void removeCurrentElementType() {


        List<ElementType> elements = domainObjectTableViewer.getSelection();

        if (elements.size() == 0) {
            MessageDialog.openInformation(getShell(), Messages.BatchEditor_selectTransactions_title, Messages.BatchEditor_confirmTransactionDelete);
            return;
        }


        if (MessageDialog.openQuestion(getShell(), Messages.BatchEditor_confirmDelete_title, Messages.BatchEditor_confirmDelete_text)) {
            controller.getGenericDao().removeFromBatch(getBatch(), elements);

            refresh();
        }
    }


    /*
     * Allows subclassing this SWT composite.
     */
    protected void checkSubclass() {
    }


    /**
     * The target is chosen like this. A writable export directory turns the default name into an
     * absolute path inside it. Without one, the result is null when the user may not choose. When
     * the user may not choose, the computed file is returned without a dialog. Otherwise a save
     * dialog opens with that name preset, and cancel gives null.
     */
    private File getExportFile(String[] filterNames, String[] filterExtensions, String defaultFileName) {

        Path path = getExportDirectory();

        if (path != null) {
            try {

                if (Files.isDirectory(path) && Files.isWritable(path)) {

                    // E.g. writable directory "/exports" and name "a.xml" give "/exports/a.xml";
                    // with no user choice allowed, that file is returned directly.
                    defaultFileName = path.resolve(defaultFileName).toAbsolutePath().toString();
                } else {
                    if (!isAllowedToChooseOutput()) {
                        return null;
                    }
                }
            } catch (Exception e) {

            }
        } else {
            if (!isAllowedToChooseOutput()) {
                return null;
            }
        }
        if (!isAllowedToChooseOutput()) {
            return new File(defaultFileName);
        }


        FileDialogDelegator fileDialog = new FileDialogDelegator(getShell(), SWT.SAVE);
        fileDialog.setText(Messages.BatchEditor_selectOutput);

        fileDialog.setFilterExtensions(filterExtensions);
        fileDialog.setFilterNames(filterNames);
        fileDialog.setFileName(defaultFileName);
        fileDialog.setOverwrite(true);
        String selected = fileDialog.open();
        if (selected == null) {
            return null;
        }
        return new File(selected);
    }

    /**
     * @return Directory where plain files should be written to.
     */
    protected abstract Path getExportDirectory();

    /**
     * Check whether user should be able to decide for each single payment or direct debit batch the path where the file should be written.
     *
     * @return
     */
    protected abstract boolean isAllowedToChooseOutput();


    /**
     * Tells the user the product's export limit; the export still goes ahead afterwards.
     */
    private void showTransactionLimitWarning() {

        String product = controller.getFeatureManager().getProductName();
        int limit = controller.getFeatureManager().getExportLimit();


        MessageDialog.openWarning(getShell(), NLS.bind(Messages.BatchEditor_transactionLimit_title, product),
                NLS.bind(Messages.BatchEditor_transactionLimit_text, product, limit));

    }

    /**
     * Only a DRAFT batch gets defaults. Its own account is the one matching its IBAN, or the only
     * one stored when exactly one exists; when one is found its data is copied in. Element
     * defaults follow. Merge and refresh() run for every status.
     */
    private void setBatchDefaults() {

        BatchType b = getBatch();
        OwnBankAccount oba = controller.getOwnBankAccountDao().getByIban(b.getAcct_Id_IBAN());


        if (b.getStatus() == BatchStatus.DRAFT) {

            if (oba == null) {
                List<OwnBankAccount> obaList = controller.getOwnBankAccountDao().findAll();

                if (obaList.size() == 1) {
                    oba = obaList.get(0);
                }
            }


            if (oba != null) {

                b.copyOwnBankAccount(oba);
            }


            setElementDefaults();
        }

        controller.getGenericDao().merge(b);
        refresh();
    }


    /**
     * HEX is used unless the hash-encoding feature is on and an own account matches the batch
     * IBAN. The chosen encoding is set on every exported file of the batch.
     */
    private void updateHashEncoding() {

        HashEncoding encoding = HashEncoding.HEX;

        if (controller.getInjector().getInstance(FeatureManager.class).isHashEncoding()) {

            OwnBankAccount oba = controller.getInjector().getInstance(OwnBankAccountDao.class).getByIban(getBatch().getAcct_Id_IBAN());

            if (null != oba) {
                encoding = oba.getHashEncoding();
            }
        }


        for (ExportedSepaXmlFile file : getBatch().getExportedFiles()) {

            file.setHashPrintMode(encoding);
        }

    }

    /**
     * When paths are chosen automatically, every exported file is set to hide its path; otherwise
     * the files are left as they are.
     */
    private void updateHidePath() {

        if (isAllowedToChooseOutput()) {
            return;
        }
        for (ExportedSepaXmlFile file : getBatch().getExportedFiles()) {

            file.setHidePath(true);
        }
    }

    /*
     * Sets batch-specific defaults.
     */
    protected abstract void setElementDefaults();

    /*
     * Filter for the groups offered for selection.
     */
    protected abstract Filter<PeerBankAccountGroup> getGroupFilter();

    /*
     * Display the filtered groups and choose one.
     */
    protected PeerBankAccountGroup getGroup() {

        // Lists every stored group that passes the subclass filter; cancel returns null.
        DomainObjectSelectionDialog<PeerBankAccountGroup> dlg = new DomainObjectSelectionDialog<PeerBankAccountGroup>(getShell(), controller, new DomainObjectListProvider<PeerBankAccountGroup>() {

            @Override
            public List<PeerBankAccountGroup> getList() {
                return getGroupFilter().getList(controller.getInjector().getInstance(PeerBankAccountGroupDao.class).findAll());
            }
        }, PeerBankAccountGroup.class);

        if (dlg.open() == Dialog.OK) {
            return dlg.getSelectedElement();
        } else {
            return null;
        }


    }

    /**
     * Always clears the entity manager and cache, even when disposed, then reloads the batch by id
     * so the table, the exported files and the totals show stored data. It also sets the visible
     * button bar and the reconciliation column by status.
     */
    protected void refresh() {
        controller.getEntityManager().clear();
        controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
        if (isDisposed()) {
            return;
        }
        @SuppressWarnings("unchecked") // the stored batch, whose transactions are those the table reads
        BatchType stored = (BatchType) controller.getEntityManager().find(getBatch().getClass(), getBatch().getId());
        batch.set(stored);
        domainObjectTableViewer.refresh();
        updateHashEncoding();
        updateHidePath();
        exportedFilesViewer.refresh();
        if (ownBankAccountEditor != null) {
            ownBankAccountEditor.setObject(batch.get());
        }


        Batch batch = getBatch();


        // The reconciliation status column is hidden for DRAFT batches and shown once they are
        // exported.
        switch (batch.getStatus()) {
            case DRAFT:
                domainObjectTableViewer.hideProperty("reconciliationStatus");
                break;
            default:

                domainObjectTableViewer.unHideProperty("reconciliationStatus");
        }

        // One total per currency; it stays null for batch types other than the two known ones.
        // Formatting always uses the direct-debit service's helper, for both batch types.
        Map<Currency, BigDecimal> totalAmounts = null;


        if (batch instanceof DirectDebitBatch) {
            totalAmounts = controller.getDirectDebitBatchService().getTotalBatchAmount(batch);

        } else if (batch instanceof CreditTransferBatch) {
            totalAmounts = controller.getCreditTransferBatchService().getTotalBatchAmount(batch);

        }

        String totalAmountString = controller.getDirectDebitBatchService().getTotalAmountString(totalAmounts);


        // The label shows the formatted totals and the number of entries.
        int amtTransactions = batch.getEntries().size();

        if (!lblTransViewer.isDisposed()) {
            lblTransViewer.setText(NLS.bind(Messages.BatchEditor_grpTransViewer_text, totalAmountString, amtTransactions
            ));
        }

        switch (batch.getStatus()) {
            case DRAFT:
                domainObjectTableViewer.hideProperty("reconciliationStatus");
                buttonBarStackLayout.topControl = compositeEditButtonBar;
                break;
            default:
                buttonBarStackLayout.topControl = compositeExportedButtonBar;
                domainObjectTableViewer.unHideProperty("reconciliationStatus");
        }

        // Removing before adding keeps a single registration even when refresh() runs more than
        // once on the same instance.
        getBatch().removeCopyPropertyChangeListener(propertyChangeListener);
        getBatch().addCopyPropertyChangeListener(propertyChangeListener);
        // Without this layout call, a change of topControl would not show.
        compositeStack.layout();

    }

    /**
     * Returns whatever instance the reference holds now; refresh() and the export replace it, so
     * callers should not keep it.
     */
    public BatchType getBatch() {

        return batch.get();
    }


    /**
     * Has the service import a peer bank account for each element in a worker, with one progress
     * step per element. An interrupt is ignored.
     */
    protected void importAccounts(final Controller controller, final Collection<ElementType> selection) {


        try {
            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            pmd.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                    monitor.beginTask(Messages.BatchEditor_busyImporting, selection.size());

                    PeerBankAccountService srv = controller.getPeerBankAccountService();
                    for (ElementType e : selection) {
                        srv.importAccount(e);
                        monitor.worked(1);
                    }
                }
            });
        } catch (InvocationTargetException e1) {
            controller.getErrorMessageHandler().handleInvocationTargetException(e1);
        } catch (InterruptedException e1) {
        }
    }


    /**
     * Asks for confirmation, naming the end-to-end id for a single row and the count for several.
     * The finally block clears the persistence context and refreshes even when the selection was
     * empty or the user declined.
     */
    private void importInPeerBankAccounts(Controller controller) {
        try {
            domainObjectTableViewer.setValidationEnabled(false);
            List<ElementType> selection = domainObjectTableViewer.getSelection();

            if (selection.isEmpty()) {
                MessageDialog.openInformation(getShell(), Messages.BatchEditor_selectTransactions_title, Messages.BatchEditor_selectTransactions_text);
                return;
            }

            if (selection.size() == 1) {
                if (!MessageDialog.openQuestion(getShell(), Messages.BatchEditor_confirmTransaction_title,
                        NLS.bind(Messages.BatchEditor_confirmTransaction_text, selection.get(0).getEndToEndId()))) {
                    return;
                }
            } else {

                if (!MessageDialog.openQuestion(getShell(), Messages.BatchEditor_confirmTransaction_title,
                        NLS.bind(Messages.BatchEditor_confirmTransaction2_text, selection.size()))) {
                    return;
                }

            }

            importAccounts(controller, selection);

        } finally {
            controller.getEntityManager().clear();
            controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
            domainObjectTableViewer.setValidationEnabled(true);
            if (!domainObjectTableViewer.getTableViewer().getTable().isDisposed()) {
                domainObjectTableViewer.getTableViewer().setInput(null);
            }
            refresh();
        }

    }

    /**
     * Presets the profile from the subclass, opens the export dialog, and writes every entry of
     * the batch regardless of selection.
     */
    private void exportToCsv() {


        final BatchType b = getBatch();

        try {
            ImportProfile defaultImportProfile = getDefaultExportProfile();
            BeanGui<ImportProfile> bg = new BeanGui<ImportProfile>(controller.getFeatureManager());
            ImportProfile.setIdentityMapping(defaultImportProfile, bg);
            defaultImportProfile.setDateFormat(ImportProfile.defaultDateFormat);
            defaultImportProfile.setSeparator(";");
            defaultImportProfile.setDecimalSeparator(ImportProfile.defaultDecimalSeparator);
            ExportProfileDialog<? extends ImportProfile> dlg = getExportProfileDialog(defaultImportProfile);

            if (null != b.getMsgId()) {
                dlg.setDefaultFileName(b.getMsgId().replaceAll("\\W", "_"));
            }

            if (dlg.open() == Dialog.OK) {


                Exporter<ElementType> exporter = null;
                // The check is case-sensitive: "out.xlsx" goes to Excel, while "out.csv" or
                // "out.XLSX" go to CSV.
                if (dlg.getFile().toString().endsWith(".xls") || dlg.getFile().toString().endsWith(".xlsx")) {

                    exporter = ExcelExporter.getInstance(dlg.getFile(), dlg.getImportProfile(), elementTypeClass);
                } else {

                    exporter = CsvExporter.getInstance(dlg.getFile(), dlg.getImportProfile(), elementTypeClass);
                }

                exporter.exportBatch(b.getEntries());


                MessageDialog.openInformation(getShell(), Messages.BatchEditor_exportDone_title, Messages.BatchEditor_exportDone_title
                );


                return;
            }
        } catch (Exception e) {
            log.error("Cannot export batch to CSV", e);
            MessageDialog.openError(getShell(), Messages.BatchEditor_exportFailed_title, Messages.BatchEditor_exportFailedWrite_text);
        }
    }

    /**
     * Without an own account matching the batch IBAN, the BIC is omitted.
     */
    protected boolean omitBic() {

        OwnBankAccountDao obaDao = controller.getInjector().getInstance(OwnBankAccountDao.class);

        OwnBankAccount oba = obaDao.getByIban(getBatch().getAcct_Id_IBAN());

        if (null != oba) {
            return oba.isOmitBicInSepaPayments();
        }

        return true;
    }


    /**
     * Supplies the profile that exportToCsv presets before showing the export dialog.
     */
    protected abstract ImportProfile getDefaultExportProfile();

    /**
     * Tells whether the own account uses the format that needs an organisation identifier before
     * export.
     */
    protected abstract boolean isFormatIT(OwnBankAccount ownBankAccount);
}
