/*
 * Base panel for listing and maintaining one kind of bank account: a table viewer over the given
 * list, buttons to create, edit and delete, and, when the subclass allows, file export/import and
 * exchange with an IBAN/BIC service. Subclasses supply the DAO, the importer service, the dialogs,
 * the profiles and the lookups through abstract methods, and init() builds the layout. Long work
 * (delete, import, service exchange) runs forked under a progress dialog. Failures are wrapped in
 * InvocationTargetException and unwrapped afterwards for the error handler. Afterwards the entity
 * manager is cleared, the second-level cache is evicted and the table is refreshed, so the view
 * reloads from the database.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.dao.GenericDao;
import com.zennofen.domain.BankAccount;
import com.zennofen.domain.ImportProfile;
import com.zennofen.exporter.CsvExporter;
import com.zennofen.exporter.ExcelExporter;
import com.zennofen.exporter.Exporter;
import com.zennofen.gui.BeanGui;
import com.zennofen.gui.ExportProfileDialog;
import com.zennofen.gui.FileDialogDelegator;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.MainWindowComponent;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DialogProvider;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.importer.CsvImporter;
import com.zennofen.importer.ExcelImporter;
import com.zennofen.importer.Importer;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.BankAccountImporter;
import com.zennofen.service.IbanBicService;

import jakarta.persistence.RollbackException;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BankAccounts<BankAccountType extends BankAccount, ImportProfileType extends ImportProfile>
	extends MainWindowComponent {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Index-aligned with filterNames: the first entry joins the supported extensions with ';' as
     * one SWT file-dialog filter, and the second matches every file.
     */
    protected String[] filterExtensions = { "*.csv;*.txt;*.xlsx;*.xls", "*" }; //$NON-NLS-1$ //$NON-NLS-2$
    protected String[] filterNames = { "*.csv;*.txt;*.xlsx;*.xls", Messages.ImportProfileDialog_allFiletypes }; //$NON-NLS-1$
    
	
    public abstract GenericDao<BankAccountType> getBankAccountDao();

    protected final Controller controller;
    private final DomainObjectListProvider<BankAccountType> baProvider;
    /**
     * Created in createContents; the button handlers, setDialogProvider and refresh() all need it
     * to exist.
     */
    protected DomainObjectTableViewer<BankAccountType> viewer;
    
    private DialogProvider<BankAccountType> dialogProvider;


    private Button btnEdit;
    private Button btnDelete;

    protected static final String ibanBicServiceUrl = "https://www.ibanbicservice.nl/Login.aspx"; //$NON-NLS-1$

    /**
     * Only stores the collaborators; no widgets exist until init() runs.
     */
    public BankAccounts(Composite parent, int style, Controller c, DomainObjectListProvider<BankAccountType> baProvider) {
	super(parent, style);
	this.controller = c;
	this.baProvider = baProvider;
    }

    /**
     * Final, so subclasses cannot change the one-column grid that is set before createComponent
     * runs.
     */
    protected final void init() {
	this.setLayout(new GridLayout(1, false));
	this.createComponent();
    }

    @Override
    protected abstract String getHeaderLabel();

    @Override
    protected void createButtonsForButtonBar(Composite buttonBar) {
	Button btnNew = new Button(buttonBar, SWT.NONE);
	btnNew.addSelectionListener(new SelectionAdapter() {

	    @Override
	    public void widgetSelected(SelectionEvent event) {
		// Returns before anything is persisted when the subclass's limit check fails.
		if (!isWithinLimit()) return;
		
		BankAccountType ba = getBankAccountDao().newInstance();
		fillDefaults(ba);
		
		// The new account is persisted before the editor opens, so a cancelled dialog has to
		// delete it again below.
		getBankAccountDao().persist(ba);
		Dialog dlg = null;
		// A provider set through setDialogProvider takes the place of the generic domain-object
		// editor.
		if ( dialogProvider != null ) {
		    dlg = dialogProvider.getDialog( getShell() , ba, controller);
		} else {
		    dlg = new DomainObjectEditorDialog<BankAccountType>(BankAccounts.this.getShell(), SWT.NONE, ba, controller);
		}
		
		if (dlg.open() != Window.OK) {
		    // A failure to remove the unsaved account is ignored, and the viewer refresh below
		    // still runs.
		    try {
			    removeBankAccount(ba);
			} catch (Exception e) {
			    // ok
			}
		    
		}
		viewer.refresh();
	    }
	});
	btnNew.setText(Messages.BankAccounts_btnNew_text);

	btnEdit = new Button(buttonBar, SWT.NONE);
	btnEdit.addSelectionListener(new SelectionAdapter() {

	    @Override
	    public void widgetSelected(SelectionEvent arg0) {
		viewer.modifyCurrentTableEntry();
	    }
	});
	btnEdit.setText(Messages.BankAccounts_btnEdit_text);

	btnDelete = new Button(buttonBar, SWT.NONE);
	btnDelete.addSelectionListener(new SelectionAdapter() {

	    @Override
	    public void widgetSelected(SelectionEvent event) {
		try {
		    // A null result ends the handler early, but the finally block still clears the caches
		    // and refreshes.
		    final List<BankAccountType> selection = viewer.prepareDeleteSelection();
		    if (null == selection)
			return;

		    // Runs forked and not cancelable. deleteList runs off the UI thread, and any exception
		    // it throws is wrapped so run() rethrows it here.
		    new ProgressMonitorDialog(BankAccounts.this.getShell()).run(true, false,
			    new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				    monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
				    try {
					deleteList(selection);
				    } catch (Exception e) {
					throw new InvocationTargetException(e);
				    }
				}
			    });
		} catch (InterruptedException e) {
		    controller.getErrorMessageHandler().handleDefault(e);
		    return;
		} catch (InvocationTargetException e) {
		    // The cause is unwrapped: a rollback goes to the removal-specific handler, other
		    // exceptions to the default handler, and throwables that are not Exceptions to the
		    // unhandled path.
		    if (e.getCause() instanceof RollbackException)
			controller.getErrorMessageHandler().handleRollbackException_remove((RollbackException) e.getCause());
		    else if (e.getCause() instanceof Exception)
			controller.getErrorMessageHandler().handleDefault((Exception) e.getCause());
		    else
			controller.getErrorMessageHandler().handleUnhandled(e.getCause());
		    return;
		} catch (Exception e) {
		    controller.getErrorMessageHandler().handleDefault(e);
		    return;
		} finally {
		    // Runs on every path, including the early returns, so the table never shows cached
		    // entities left over from the delete attempt.
		    controller.getEntityManager().clear();
		    controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
		    refresh();
		}
	    }
	});
	
	btnDelete.setText(Messages.BankAccounts_btnDelete_text);

	// The export and import buttons, and any buttons added by addCustomButtons, exist only when
	// the subclass enables import/export.
	if (isShowImportExport()) {

	    Button btnExportCsv = new Button(buttonBar, SWT.NONE);
	    btnExportCsv.addSelectionListener(new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent event) {
		    exportBankAccounts();
		}

	    });
	    btnExportCsv.setText(Messages.BankAccounts_btnExport_text);

	    Button btnImport = new Button(buttonBar, SWT.NONE);
	    btnImport.addSelectionListener(new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent event) {
		    importBankAccounts();
		}

	    });
	    btnImport.setText(Messages.BankAccounts_btnImport_text);

	    addCustomButtons();
	}
    }

    /**
     * Hook for subclasses to preset fields on a new account before it is persisted; it does
     * nothing by default.
     */
    protected void fillDefaults(BankAccountType ba) {
    }

    @Override
    protected void createContents(Composite parent) {
	Composite composite = new Composite(parent, SWT.NONE);
	composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	composite.setLayout(new FillLayout(SWT.HORIZONTAL));
	
	// The runtime class is taken from a throwaway DAO instance and gives the viewer its element
	// type.
	Class<BankAccountType> clazz = (Class<BankAccountType>) getBankAccountDao().newInstance().getClass();
	viewer = new DomainObjectTableViewer<BankAccountType>(composite, SWT.NONE, baProvider, clazz, controller,null, null);

	// Edit and delete are enabled or disabled through setButtonState whenever the viewer reports a
	// change.
	GuiUtils.bindButtonStateHandler(viewer, this::setButtonState);
    }

  

    private void setButtonState() {
	GuiUtils.setButtonState(viewer, btnEdit, btnDelete, null, null, null, false);
    }

    /**
     * The New button uses this to undo the persisted account when its dialog is cancelled; any
     * exception is ignored there.
     */
    abstract protected void removeBankAccount(BankAccountType ba) throws Exception;

    /**
     * Read once, while the button bar is built.
     */
    abstract protected boolean isShowImportExport();

    /**
     * Optionally opens the service website in the system browser, then lets the user pick a file
     * and imports it through IbanBicService.
     */
    protected void importFromIbanBicService() {
	try {
	    if (MessageDialog.openQuestion(getShell(),
		    Messages.PeerBankAccounts_downloadFromIbanBic_title, Messages.PeerBankAccounts_downloadFromIbanBic_text)) {
		Program.launch(ibanBicServiceUrl);
	    }
	    FileDialogDelegator fileDlg = new FileDialogDelegator(getShell(), SWT.OPEN);

	    String outputFile = fileDlg.open();
	    // Cancelling the file dialog returns early, but the finally block still clears the caches
	    // and refreshes.
	    if (outputFile == null) {
		return;
	    }

	    // The service fills these counters on the worker thread. AtomicReference gives the
	    // anonymous runnable a final holder whose value is read after run() returns.
	    final AtomicReference<Long> nrNotFound = new AtomicReference<>(0L);
	    final AtomicReference<Long> nrUpdated = new AtomicReference<>(0L);
	    final AtomicReference<Long> nrAccounts = new AtomicReference<>(0L);
	    boolean tmpOverwrite = false;
	    if (MessageDialog.openQuestion(getShell(),
		    Messages.PeerBankAccounts_overwriteIbans_title, Messages.PeerBankAccounts_overwriteIbans_text)) {
		tmpOverwrite = true;
	    }
	    // Copied into a final local so the anonymous runnable can capture it.
	    final boolean overwrite = tmpOverwrite;
	    try {
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());

		// Opened before run() so its shell title can be set; run(true, true, ...) forks the work
		// and allows cancelling.
		pmd.open();
		pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
		pmd.run(true, true, new IRunnableWithProgress() { // true: fork

		    @Override
		    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try {
			    IbanBicService ibanBicService = controller.getInjector().getInstance(IbanBicService.class);
			    // The worker receives every account from findAllBankAccounts and reports totals
			    // back through the three counters.
			    ibanBicService.importBankAccounts(Paths.get(outputFile), overwrite, nrAccounts, nrNotFound, nrUpdated, findAllBankAccounts());
			} catch (Exception e) {
			    log.error("Error while importing from IBAN BIC service (NL accounts)", e); //$NON-NLS-1$
			    throw new InvocationTargetException(e);
			}
		    }
		});
	    } catch (InvocationTargetException e) {
		// Unwrapped and rethrown, so the outer catch logs it and shows the import error without a
		// row number.
		throw new Exception(e.getTargetException());
	    } catch (InterruptedException e) {
		// After an interrupt the summary below is still shown, with whatever counts the service
		// had reached.
		log.error("Import from IBAN BIC Service was interruped", e); //$NON-NLS-1$
	    }

	    MessageDialog.openInformation(getShell(), Messages.PeerBankAccounts_importIbanBicServiceResult_title,
		    NLS.bind(Messages.PeerBankAccounts_importIbanBicServiceResult_text,
			    new Object[] { nrAccounts.get(), nrUpdated.get(), nrNotFound.get() }));

	} catch (Exception e) {
	    log.error("Error while importing from IBAN BIC service (NL accounts)", e); //$NON-NLS-1$
	    controller.getErrorMessageHandler().showImportError(null);
	} finally {
	    controller.getEntityManager().clear();
	    controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
	    refresh();
	}
    }
    
    /**
     * Writes all accounts to a file for the service, then opens the service website unless in test
     * mode. Any failure shows the export error instead.
     */
    protected void exportToIbanBicService() {
    try {
        FileDialogDelegator fileDlg = new FileDialogDelegator(this.getShell(),
            SWT.SAVE);
        // Overwriting is allowed and a default name is proposed, so a new export can replace an
        // earlier one.
        fileDlg.setOverwrite(true);
        fileDlg.setFileName("ibanbicservice.csv");
        final String outputFile = fileDlg.open();
        if (outputFile == null)
            return;

        try {
            ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());

            pmd.open();
            pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
            pmd.run(true, true, new IRunnableWithProgress() { // true: fork,

                @Override
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {

                    try {
                        IbanBicService ibanBicService = controller.getInjector()
                            .getInstance(IbanBicService.class);
                        ibanBicService.exportBankAccounts(Paths.get(outputFile), true,
                                 findAllBankAccounts());

                    } catch (Exception e) {
                        throw new InvocationTargetException(e);
                    }
                }
            });
        } catch (InvocationTargetException e) {
            throw new Exception(e.getTargetException());
        } catch (InterruptedException e) {
            log.error("Export to IBAN BIC Service was interruped", e);
        }

        // Also reached after an interrupt, which is only logged.
        if (!Controller.isInTestMode())
            Program.launch(ibanBicServiceUrl);

    } catch (Exception e) {
        controller.getErrorMessageHandler().showExportError();
    }
}
    
    protected abstract Class<BankAccountType> getTargetClass();
    
    /**
     * The profile dialog supplies the file, its type and how existing accounts are treated.
     * Parsing and importing then run forked, followed by a summary of imported and non-imported
     * rows.
     */
    protected void importBankAccounts() {
	// Declared outside the try so the catch block can ask a created importer for the failing row;
	// it stays null for ING files and unsupported types.
	Importer<BankAccountType> importer = null;
	try {

	    @SuppressWarnings("unchecked")
	    final BankAccountImportProfileDialog<ImportProfileType> dlg = getImportProfileDialog();

	    if (dlg.open() == Window.OK) {
		final File file = dlg.getFile();

		
        	
        	// ING address books go to importIngAddressBook, which does nothing unless overridden.
        	// CSV and Excel get a parser, and Excel also needs the chosen sheet. Any other type
        	// shows a warning and stops; the finally block still runs in every case.
        	switch(dlg.getFileType()) {
        	    case ING_ADDRESS_BOOK:
        		importIngAddressBook(file);
        		return;
        	    case CSV: 
        		importer = new CsvImporter<BankAccountType>(file, dlg.getImportProfile(), getTargetClass());
        	        break;
        	    case EXCEL:
        		importer = new ExcelImporter<BankAccountType>(file, dlg.getImportProfile(), dlg.getSheetName(), getTargetClass());
                	break;
        	    default: 
        		MessageDialog.openWarning(getShell(),
                                Messages.PeerBankAccounts_unsupportedFiletype_title,
                                Messages.PeerBankAccounts_unsupportedFiletype_text);
        		return;
        	}

		final ImportProfileType importProfile = dlg.getImportProfile();
		final BankAccountImporter<BankAccountType, ImportProfileType> service = getBankAccountImporterService();
		final Importer<BankAccountType> finalImporter = importer;
		
		// Radio mapping: "create new only" gives update=false; "update existing" gives update=true
		// and prevent-empty=true; "update existing with empty" gives update=true and
		// prevent-empty=false.
		final boolean update = !dlg.getCreateNew(); //radiobuttons
		final boolean finalPreventEmptyImport = dlg.getCreateUpdate();
		final boolean finalAllowUniqueIdUpdate = dlg.getAllowUniqueIdUpdate();
		final Set<String> properties = dlg.getImportProfile().properties(); 
		// Written on the worker thread and read afterwards on the UI thread for the summary.
		final AtomicReference<Integer> totalProcessed = new AtomicReference<>();
		final AtomicReference<Integer> totalImported = new AtomicReference<>();
			
		try {
		    ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());

		    pmd.open();
		    pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
		    pmd.run(true, true, new IRunnableWithProgress() { // true: fork,

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		
			    try {
				// Parse errors are wrapped so run() rethrows them. The outer catch then reports
				// them with the importer's error row.
				finalImporter.parse();
			    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				    | NoSuchMethodException | IntrospectionException | IOException e) {
				throw new InvocationTargetException(e);
			    }

			
			totalImported.set( 0);
			// Processed counts every parsed bean, whether or not the service imports it.
			totalProcessed.set(finalImporter.getBeans().size());
			try {
			    int i = service.importBankAccounts(finalImporter, properties, update, finalPreventEmptyImport, finalAllowUniqueIdUpdate, monitor, importProfile );
			    totalImported.set( i);
			} catch (Exception e) {
			    throw new InvocationTargetException(e);
			}
		    }
		});
		} catch (InvocationTargetException e) {
		    throw new Exception(e.getTargetException());
		} catch (InterruptedException e) {
		    log.error("Peer bank account import interrupted", e); //$NON-NLS-1$
		}
		
		
		// The second figure is processed minus imported. For example, 10 parsed beans with 7
		// imported show 7 imported and 3 not imported.
		MessageDialog.openInformation(getShell(), Messages.PeerBankAccounts_importResult_title,
	                    NLS.bind(Messages.PeerBankAccounts_importResult2_text, totalImported.get(), totalProcessed.get() - totalImported.get()));

	    }
	} catch (Exception e) {
	    Integer errorRow = null;
	    if (null != importer) {
		errorRow = importer.getErrorRow();
	    }
	    log.error("Cannot import bank accounts", e); //$NON-NLS-1$
	    controller.getErrorMessageHandler().showImportError(errorRow);
	} finally {
	    // Runs after success, after failure and after the early returns for ING files and
	    // unsupported types.
	    controller.getEntityManager().clear();
	    controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
	    refresh();
	}
    }

    protected void importIngAddressBook(File file) {
	
    }

    protected abstract BankAccountImporter<BankAccountType, ImportProfileType> getBankAccountImporterService();
    
    protected abstract BankAccountImportProfileDialog<ImportProfileType> getImportProfileDialog();
    
    
    protected abstract ExportProfileDialog<ImportProfileType> getExportProfileDialog(ImportProfileType defaultProfile);
    
    /**
     * Feeds the export and both IBAN/BIC service flows.
     */
    protected abstract Collection<BankAccountType> findAllBankAccounts();

    protected abstract DomainObjectListProvider<ImportProfileType> findAllBankAccountImportProfiles();
    
    /**
     * exportBankAccounts changes the returned profile in place.
     */
    protected abstract ImportProfileType getDefaultImportProfile();
    
    /**
     * Prepares the default profile with BeanGui's identity mapping, the standard date and decimal
     * formats and ';' as separator. It lets the user adjust the profile in the export dialog and
     * then writes all accounts.
     */
    protected void exportBankAccounts() {
	
	try {
	    ImportProfileType defaultProfile = getDefaultImportProfile();
	    BeanGui<ImportProfileType> bg = new BeanGui<>(controller.getFeatureManager());
	    ImportProfile.setIdentityMapping( defaultProfile , bg);
	    defaultProfile.setDateFormat(ImportProfile.defaultDateFormat);
	    defaultProfile.setSeparator(";");
	    defaultProfile.setDecimalSeparator(ImportProfile.defaultDecimalSeparator);
	    ExportProfileDialog<ImportProfileType> dlg = getExportProfileDialog(defaultProfile);
	    // Loaded before the dialog opens, so this query runs even when the user cancels.
	    Collection<BankAccountType> bankAccounts = findAllBankAccounts();
	    if (dlg.open() == Window.OK) {
		
		// The writer is chosen by file name alone, case-sensitively: a name ending in .xls or
		// .xlsx gets Excel, and anything else gets CSV (so "list.XLSX" is written as CSV).
		@SuppressWarnings("rawtypes")
		Exporter exporter = dlg.getFile().toString().endsWith(".xls") || dlg.getFile().toString().endsWith(".xlsx") //$NON-NLS-1$ //$NON-NLS-2$
                            ? ExcelExporter.getInstance(dlg.getFile(), dlg.getImportProfile(), getBankAccountType())
                            : CsvExporter.getInstance(dlg.getFile(), dlg.getImportProfile(), getBankAccountType());
		
		exporter.exportBatch(bankAccounts);
		MessageDialog.openInformation(this.getShell(), Messages.PeerBankAccounts_exportDone_title,
		                    Messages.PeerBankAccounts_exportDone_text);
            }
	      
	} catch (Exception e) {
	    // Any failure, including one while the default profile is prepared, ends in this single
	    // error dialog.
	    log.error("Cannot export peer bank accounts", e); //$NON-NLS-1$
	    MessageDialog.openError(getShell(), Messages.PeerBankAccounts_exportFailedCsv_title,
		    Messages.PeerBankAccounts_exportFailedCsv_text);

	}
	
    }


    protected abstract Class<BankAccountType> getBankAccountType();

    /**
     * Checked only by the New button.
     */
    protected abstract boolean isWithinLimit() ;
	
    


    /**
     * An empty checkSubclass is how SWT widget classes allow subclassing; it has no other effect
     * here.
     */
    protected void checkSubclass() {
	
    }
    
    /**
     * Must be called after init(), because it also hands the provider to the viewer created there;
     * the New button then uses it as well.
     */
    protected void setDialogProvider(DialogProvider<BankAccountType> dialogProvider) {
        this.dialogProvider = dialogProvider;
        viewer.setDialogProvider(dialogProvider);
     
    }
    
    protected void addCustomButtons() {
	
    }

    /**
     * Only reloads the table; the callers that need it clear the entity manager and cache
     * themselves.
     */
    @Override
    public void refresh() {
       viewer.refresh();
    }

    
    /**
     * The delete button calls this on the progress dialog's worker thread; subclasses may override
     * it to delete differently.
     */
    protected void deleteList(List<BankAccountType> list) throws Exception {
	viewer.deleteList(list);
    }
    
}
