/*
 * Shows the peer bank accounts (the address book) as a screen built on the generic BankAccounts
 * base, which calls back into the overrides here for DAOs, dialogs, profile types and the importer
 * service. The constructor runs the base init before it installs the editor dialog provider and
 * the double-click listener. Most of the logic is the ING address-book import. It asks a chain of
 * confirmation questions and optionally picks a direct debit contract. It then imports the records
 * in the background under a progress dialog and reports the counts. If any records failed, it
 * offers to save them to a CSV file. Once the import attempt has started, the entity manager and
 * its shared cache are cleared whatever the outcome.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.dao.PeerBankAccountImportProfileDao;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountImportProfile;
import com.zennofen.gui.ExportProfileDialog;
import com.zennofen.gui.FileDialogDelegator;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DomainObjectSelectionDialog;
import com.zennofen.gui.domainobject.DoubleClickListener;
import com.zennofen.importer.PeerBankAccountFileTypeDetector;
import com.zennofen.ing.AddressRecord;
import com.zennofen.ing.IngImportService;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.BankAccountImporter;
import com.zennofen.service.PeerBankAccountImporter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PeerBankAccounts extends
        BankAccounts<PeerBankAccount, PeerBankAccountImportProfile> {

    /**
     * Used only by the ING import to log read, save and import failures.
     */
    private Logger log = LoggerFactory.getLogger(PeerBankAccounts.class);

    /**
     * The standard constructor
     */
    public PeerBankAccounts(final Composite parent, final int style,
            final Controller c,
            final DomainObjectListProvider<PeerBankAccount> listProvider) {

        super(parent, style, c, listProvider);
        // init is called explicitly after the super constructor, and viewer must be non-null by
        // the time the listener is added below.
        super.init();
        // The lambda ignores its controller argument and uses this panel's controller field
        // instead.
        setDialogProvider((shell, object, controllerArg) -> getDomainObjectEditorDialog(shell, object));
        viewer.getTableViewer().addDoubleClickListener(
                new DoubleClickListener(viewer));
    }

    @Override
    protected String getHeaderLabel() {
        return Messages.ShortcutPanel_linkAddressBook_text;
    }
    
    @Override
    public PeerBankAccountDao getBankAccountDao() {
    	return controller.getPeerBankAccountDao();
    }
    
	/**
	 * Builds the editor for a single peer bank account with no extra style bits.
	 */
	protected Dialog getDomainObjectEditorDialog(final Shell parent, final PeerBankAccount pba) {
		return new PeerBankAccountEditorDialog(
				parent, SWT.NONE, pba, controller);
	}

    @Override
	protected void importIngAddressBook(final File file) {
    	
		// If the user declines this first question, the method returns before the file is opened
		// and before the entity manager is touched.
		if (!MessageDialog.openQuestion(getShell(), Messages.PeerBankAccounts_confirmIngImport_title,  Messages.PeerBankAccounts_confirmIngImport_text)) {
			return;
		}
		
		// Stays null unless the user asks for mandate generation and then confirms a contract; a
		// null contract is passed on to importRecords as-is.
		DirectDebitContract selectedContract = null;
		if (MessageDialog.openQuestion(getShell(), Messages.PeerBankAccounts_confirmIngMandateGeneration_title,  Messages.PeerBankAccounts_confirmIngMandateGeneration_text)) {
			DomainObjectSelectionDialog<DirectDebitContract> sddContractDialog = 
					new DomainObjectSelectionDialog<>(getShell(), controller, controller.getDirectDebitContractDao().getAll(), DirectDebitContract.class);
			
			// When exactly one contract exists it is preselected, so the user only has to press
			// OK.
			if(controller.getDirectDebitContractDao().countAll() == 1) {
				sddContractDialog.setSelectedElement(controller.getDirectDebitContractDao().getAll().getList().get(0));
			}
			
			if (sddContractDialog.open() == Window.OK) {
				selectedContract = sddContractDialog.getSelectedElement();
			}
		}
		
		// An effectively final copy is needed because the background lambda captures it.
		final DirectDebitContract sddContract = selectedContract;
		final String text = (null == sddContract) ? Messages.PeerBankAccounts_confirmIngImportSettingsNoCreditorId_text :
										NLS.bind(Messages.PeerBankAccounts_confirmIngImportSettings_text, sddContract.getCreditorId());
		
		if (!MessageDialog.openQuestion(getShell(), Messages.PeerBankAccounts_confirmIngImportSettings_title,  text)) {
			return;
		}

		try {
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			pmd.open();
			pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
			// Results are passed out of the lambda through AtomicReferences, because captured
			// locals cannot be reassigned.
			AtomicReference<Integer> totalProcessed = new AtomicReference<>();
			AtomicReference<Integer> totalImported = new AtomicReference<>();
			AtomicReference<Integer> totalFailed = new AtomicReference<>();
			final List<AddressRecord> notImported = new ArrayList<>();
			// With fork and cancelable both true, the runnable runs off the UI thread and the user
			// can cancel it. The monitor callback below is what forwards that cancellation to the
			// importer.
			pmd.run(true, true, (monitor) -> {
				IngImportService importer = controller.getInjector().getInstance(IngImportService.class);
				List<AddressRecord> addressRecords = null;
				try {
					addressRecords = importer.getAddressRecords(file.toURI().toURL());
				} catch (IOException e) {
					log.error("Cannot read input from Mijn ING Zakelijk address book", e);
					// The runnable reports failure by wrapping the IOException. pmd.run rethrows
					// it, and the outer catch handles it.
					throw new InvocationTargetException(e);
				}
				// Total work equals the record count, so the worked calls from the importer add up
				// to a full bar.
				monitor.beginTask(Messages.BatchEditor_busyImporting, addressRecords.size());
				 List<AddressRecord> input = addressRecords;
				IProgressMonitor mon = monitor;
				importer.importRecords(input, sddContract, notImported,
						new IngImportService.Monitor() {

							// Counts the work reported so far, to show a percentage in the task
							// name. For example, 3 done of 8 records gives 300 / 8 = 37% with
							// integer division.
							int done = 0;

							@Override
							public void worked(int work) {
								done += work;
								mon.worked(work);
								mon.setTaskName(Messages.BatchEditor_busyImporting + " ("
										+ ((done * 100) / input.size()) + "%)");
																
							}

							@Override
							public boolean isCanceled() {
								return mon.isCanceled();
							}

						});
				// Failed records are the ones the importer put into notImported. For example, 120
				// records with 5 failures report 115 imported and 5 failed.
				totalProcessed.set(addressRecords.size());
				totalImported.set(addressRecords.size() - notImported.size());
				totalFailed.set(notImported.size());
			});
			String resultText = NLS.bind(Messages.PeerBankAccounts_ingImportResults_text, totalImported.get(), totalFailed.get());
			// Only when something failed does the result dialog become a question offering to save
			// the failures; otherwise it is plain information.
			if (totalFailed.get() != 0) {
				resultText += System.lineSeparator() + Messages.PeerBankAccounts_ingImportResultsSave_text;
				if (MessageDialog.openQuestion(getShell(), Messages.PeerBankAccounts_ingImportResults_title, resultText)) {
					FileDialogDelegator dlg = new FileDialogDelegator(getShell(), SWT.SAVE);
					dlg.setOverwrite(true);
					dlg.setFilterExtensions(new String[] { "*.csv" }); //$NON-NLS-1$
					dlg.setFilterNames(new String[] { "CSV" }); //$NON-NLS-1$
					// Suggests a name derived from the source file, e.g. "Fouten_adresboek.csv"
					// for "adresboek.csv".
					dlg.setFileName("Fouten_" + file.getName());
					String path = dlg.open();
	                // A null or blank path, as when the save dialog is cancelled, skips writing.
	                if (StringUtils.isNotBlank(path)) {
	                	Path p = Paths.get(path);
	                	try {
	    					// A fresh service instance is fetched here, because the importer from
	    					// the background lambda is out of scope.
	    					IngImportService importer = controller.getInjector().getInstance(IngImportService.class);
	    					importer.saveAddressRecords(p, notImported);
	    	            } catch (Exception e) {
	    	            	log.error("Cannot save the accounts that failed to import", e); //$NON-NLS-1$
	    	            	MessageDialog.openError(getShell(), Messages.BatchEditor_exportFailed_title, Messages.BatchEditor_exportFailedWrite_text);
	    				}
	                }
				}
			} else {
				MessageDialog.openInformation(getShell(), Messages.PeerBankAccounts_ingImportResults_title, resultText);
			}
		} catch (Exception e) {
			log.error("Group import failed", e); //$NON-NLS-1$
			if (e.getCause() != null) {
				log.error("Cause of failure:", e.getCause());
			}
			MessageDialog
			.openInformation(getShell(),
					Messages.PeerBankAccountGroupMemberEditor_importFailed_title,
					Messages.PeerBankAccountGroupMemberEditor_importFailed_text);
			return;
		} finally {
			
			// Detaches everything loaded during the import and evicts the shared cache. Later
			// reads then come from the database, not from stale state.
			controller.getEntityManager().clear();
			controller.getEntityManager().getEntityManagerFactory().getCache()
					.evictAll();			
		}
	}
	
	@Override
	protected boolean isWithinLimit() {
		// Peer accounts have no count limit, so the base check always passes.
		return true;
	}
	
	@Override
	protected ExportProfileDialog<PeerBankAccountImportProfile> getExportProfileDialog(final PeerBankAccountImportProfile defaultProfile) {
		// The dialog is offered every stored peer import profile, plus the given default.
		return new ExportProfileDialog<>(
				getShell(), 
				defaultProfile,
				controller.getPeerBankAccountImportProfileDao().getAll(), 
				PeerBankAccountImportProfile.class, 
				PeerBankAccount.class,
				controller);
	}
	
	@Override
	protected Collection<PeerBankAccount> findAllBankAccounts() {
		// Fetches the DAO from the injector rather than through the controller getter used
		// elsewhere.
		return controller.getInjector().getInstance(PeerBankAccountDao.class).findAll();
	}

	@Override
	protected PeerBankAccountImportProfile getDefaultImportProfile() {
		// The default is a new, unsaved profile with the class's initial settings.
		return new PeerBankAccountImportProfile();
	}
	
    @Override
	protected DomainObjectListProvider<PeerBankAccountImportProfile> findAllBankAccountImportProfiles() {
		return controller.getInjector().getInstance(PeerBankAccountImportProfileDao.class).getAll();
	}

	@Override
	protected BankAccountImportProfileDialog<PeerBankAccountImportProfile> getImportProfileDialog(){
    	// Passes null as the second argument, a file type detector for peer account files, and the
    	// unique-id feature flag.
    	PeerBankAccountImportProfileDialog dlg = new PeerBankAccountImportProfileDialog(
    				getShell(),
    				null,
    				findAllBankAccountImportProfiles(),
    				PeerBankAccountImportProfile.class,
    				PeerBankAccount.class,
    				controller,
    				new PeerBankAccountFileTypeDetector(),
    				controller.getFeatureManager().isUniqueId()
    			);
    	
    	// The file filters come from fields of the base class.
    	dlg.setFilterExtensions(filterExtensions);
    	dlg.setFilterNames(filterNames);
    	return dlg;
    }
   

	@Override
	protected Class<PeerBankAccount> getTargetClass() {
		return PeerBankAccount.class;
	}


	@Override
	protected BankAccountImporter<PeerBankAccount, PeerBankAccountImportProfile> getBankAccountImporterService() {
		return controller.getInjector().getInstance(PeerBankAccountImporter.class);
	}


	@Override
	protected boolean isShowImportExport() {
		return true;
	}


	@Override
	protected Class<PeerBankAccount> getBankAccountType() {
		return PeerBankAccount.class;
	}
	
	@Override
	protected void removeBankAccount(PeerBankAccount pba) throws Exception {
		// remove receives the result of merge rather than pba itself, which matters when pba is
		// detached from the entity manager.
		getBankAccountDao().remove(getBankAccountDao().merge(pba));
	}
}
