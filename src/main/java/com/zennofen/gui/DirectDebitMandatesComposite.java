/*
 * Shows all direct debit mandates in a table, with buttons to create, edit, delete, import and
 * export them. The table, its list provider and the edit and delete buttons are set up by the
 * overridden createContents and createButtonsForButtonBar callbacks, and the handlers then share
 * them. Import and delete do their database work in a forked ProgressMonitorDialog, so dialogs
 * raised from that worker go through the display's syncExec. After an import and after a delete,
 * the entity manager is cleared, the shared cache is evicted and the table is refreshed, so the
 * list is read fresh from the database.
 */
package com.zennofen.gui;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.DirectDebitMandateImportProfile;
import com.zennofen.domain.ImportProfile;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.exporter.CsvExporter;
import com.zennofen.exporter.ExcelExporter;
import com.zennofen.exporter.Exporter;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.mandate.DirectDebitMandateDialog;
import com.zennofen.importer.CsvImporter;
import com.zennofen.importer.ExcelImporter;
import com.zennofen.importer.Importer;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.SepaMandateService;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.persistence.RollbackException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirectDebitMandatesComposite extends MainWindowComponent {

	/**
	 * Filters for the import file dialog: the first entry offers CSV, text and Excel files
	 * together, and the second matches any file. Each entry in filterNames labels the entry at the
	 * same index here.
	 */
	protected String[] filterExtensions = new String[] { "*.csv;*.txt;*.xlsx;*.xls", "*"};
	protected String[] filterNames = new String[] { "*.csv;*.txt;*.xlsx;*.xls", Messages.ImportProfileDialog_allFiletypes};
	
	/**
	 * Created in createContents. Import, delete, edit and the button-state handler all read or
	 * refresh it, so it must exist before any button is used.
	 */
	private DomainObjectTableViewer<DirectDebitMandate> domainObjectTableViewer;

	private final Controller controller;
	
	private final Logger log = LoggerFactory.getLogger(this.getClass()); 

	/**
	 * The full mandate list from the DAO, loaded once in createContents. The table shows it, and
	 * exportToCsv writes all of it, not just the selected rows.
	 */
	private DomainObjectListProvider<DirectDebitMandate> listProvider;
	
	/**
	 * Unlike the other buttons, edit and delete are kept as fields because setButtonState passes
	 * them to GuiUtils whenever the viewer's selection handler fires.
	 */
	private Button btnEdit;
	
	private Button btnDelete;

	/**
	 * Guice supplies the Controller, while parent and style come from
	 * DirectDebitMandatesCompositeGuiFactory. The layout is set before createComponent so that the
	 * children it builds go into a one-column grid.
	 */
	@AssistedInject
	private DirectDebitMandatesComposite(Controller controller, @Assisted Composite parent, @Assisted int style) {
		super(parent, style);
		
		this.controller = controller;
		this.setLayout(new GridLayout(1, false));
		
		this.createComponent();
	}
	
	
	/**
	 * Builds an unsaved mandate profile with an identity mapping from BeanGui, used as the preset
	 * in the export dialog.
	 */
	private ImportProfile getDefaultExportProfile() {
		DirectDebitMandateImportProfile profile = new DirectDebitMandateImportProfile();
		ImportProfile.setIdentityMapping(profile, new BeanGui(controller.getFeatureManager()));
		return profile;
	}
	
	/**
	 * The dialog starts from defaultProfile and also offers every stored mandate profile from the
	 * DAO. The cast requires the given profile to be a DirectDebitMandateImportProfile.
	 */
	private ExportProfileDialog<DirectDebitMandateImportProfile> getExportProfileDialog(ImportProfile defaultProfile) {
		return new ExportProfileDialog<DirectDebitMandateImportProfile>(
				this.getShell(), (DirectDebitMandateImportProfile) defaultProfile, 
				controller.getDirectDebitMandateImportProfileDao().getAll(), 
				DirectDebitMandateImportProfile.class, 
				DirectDebitMandate.class, 
				controller);
	}

	/**
	 * Lets the user pick a profile and a target file, then writes every mandate in listProvider.
	 * The file name picks the format: a name ending in .xls or .xlsx goes to ExcelExporter, and
	 * anything else, such as out.txt, goes to CsvExporter. Any failure is logged and shown as a
	 * write error instead of being rethrown.
	 */
	private void exportToCsv() {
		try {
			ImportProfile defaultImportProfile = getDefaultExportProfile();
			BeanGui<ImportProfile> bg = new BeanGui<>(controller.getFeatureManager());
			ImportProfile.setIdentityMapping(defaultImportProfile, bg);
			// Preset CSV options: semicolon-separated columns with the default date and decimal
			// formats.
			defaultImportProfile.setDateFormat(ImportProfile.defaultDateFormat);
			defaultImportProfile.setSeparator(";");
			defaultImportProfile.setDecimalSeparator(ImportProfile.defaultDecimalSeparator);
			ExportProfileDialog<? extends ImportProfile> dlg = this.getExportProfileDialog(defaultImportProfile); 
			if (dlg.open() == Window.OK) {
				Exporter<DirectDebitMandate> exporter;
				if (dlg.getFile().toString().endsWith(".xls") || dlg.getFile().toString().endsWith(".xlsx")) {
					exporter = ExcelExporter.getInstance(dlg.getFile(), dlg.getImportProfile(), DirectDebitMandate.class);
				} else {
					exporter = CsvExporter.getInstance(dlg.getFile(), dlg.getImportProfile(), DirectDebitMandate.class);
				}
				exporter.exportBatch(listProvider.getList());
				MessageDialog.openInformation(this.getShell(), Messages.BatchEditor_exportDone_title, Messages.BatchEditor_exportDone_title);
			}
		} catch (Exception e) {
			this.log.error("Cannot export batch to CSV", e);
			MessageDialog.openError(this.getShell(), Messages.BatchEditor_exportFailed_title, Messages.BatchEditor_exportFailedWrite_text);
		}
		
	}
	

	/**
	 * Imports mandates from a CSV or Excel file chosen in ImportProfileDialog, fills in missing
	 * fields, persists each usable row, then reports the count and the largest rounding seen. A
	 * row is skipped without error when no debtor account, no contract or no mandate reference can
	 * be found. Skipped rows and rows whose persist fails both count toward the not-imported
	 * total.
	 */
	private void importMandates() {
		try {
			DomainObjectListProvider<DirectDebitMandateImportProfile> allProfiles = controller.getDirectDebitMandateImportProfileDao().getAll();
			ImportProfileDialog<DirectDebitMandateImportProfile> dlg = new ImportProfileDialog<DirectDebitMandateImportProfile>(this.getShell(), null, allProfiles, DirectDebitMandateImportProfile.class, DirectDebitMandate.class, controller);
			dlg.setFilterExtensions(this.filterExtensions);
			dlg.setFilterNames(this.filterNames);
			if (dlg.open() == Window.OK) {
				final DirectDebitMandateImportProfile profile = dlg.getImportProfile();
				// Single-element holders let the worker lambda hand results back, because captured
				// locals must be effectively final. They are read after run returns.
				final AtomicReference<Integer> importedOut = new AtomicReference<Integer>(0);
				final Collection<DirectDebitMandate> beans = new ArrayList<>();   
				final DirectDebitMandate[] mandateMaxRound = new DirectDebitMandate[] {null};
				final BigDecimal[] maxRoundAmount = new BigDecimal[] {BigDecimal.ZERO};
				final BigDecimal[] maxRoundDiff = new BigDecimal[] {BigDecimal.ZERO};
				// fork true runs the lambda off the UI thread, and cancelable false offers no
				// cancel. Every Exception inside is caught within the lambda, so run does not
				// rethrow it.
				new ProgressMonitorDialog(this.getShell()).run(true, false, monitor -> {
					monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
					try {
						final File file = dlg.getFile();
						Importer<DirectDebitMandate> importer;
						switch (dlg.getFileType()) {
						case CSV:
							importer = new CsvImporter<>(file, profile, DirectDebitMandate.class);
							break;
						case EXCEL:
							importer = new ExcelImporter<>(file, profile, 
									dlg.getSheetName(), DirectDebitMandate.class);
							break;
						default:
							// Other file types show a warning and return, leaving beans empty and
							// the count at zero, so the summary below reports 0 and 0.
							getDisplay().syncExec(() -> MessageDialog.openWarning(getShell(), 
									Messages.PeerBankAccounts_unsupportedFiletype_title, 
									Messages.PeerBankAccounts_unsupportedFiletype_text));
							return;
						}
						importer.parse();
						beans.addAll(importer.getBeans());
						// When exactly one contract is stored, it is the fallback for rows that
						// name no creditor ID.
						DirectDebitContract uniqueContract = null;
						if (controller.getDirectDebitContractDao().countAll() == 1) {
							uniqueContract = controller.getDirectDebitContractDao().findAll().get(0);
						}
						
						int imported = 0;
						final Map<DirectDebitMandate, Exception> errors = new HashMap<DirectDebitMandate, Exception>();
						for (final DirectDebitMandate mandate : beans) {
							PeerBankAccount pba = null;
							// A mandate without a debtor must get one through the debtor IBAN
							// column. With no IBAN or no matching account, the row is skipped.
							if (mandate.getDebtor() == null) {
								// must not be null, needed for reference
								final String iban = importer.getTableProperty(mandate, profile.getDebtorIban());
								if (iban == null) {
									continue;
								}
								pba = controller.getPeerBankAccountDao().getByIban(iban);
								if (pba == null) {
									continue;
								}
							}
							if (mandate.getDirectDebitContract() == null) {
								// All whitespace is removed before the lookup, so a cell "AB 12
								// CD" becomes "AB12CD". An unknown creditor ID skips the row.
								String creditorId = importer.getTableProperty(mandate, profile.getCreditorId());
								if (creditorId == null  && uniqueContract != null) {
									creditorId = uniqueContract.getCreditorId();
								}
								if (creditorId == null) {
									continue;
								}
								creditorId = creditorId.trim();
								creditorId = creditorId.replaceAll("\\s", "");
								DirectDebitContract contract = controller.getDirectDebitContractDao().getByCreditorId(creditorId);
								if (contract == null) {
									continue;
								}
								mandate.setDirectDebitContract(contract);
							}
							// Missing values get defaults: the legacy signature date and FRST as
							// the sequence type.
							if (mandate.getSignatureDate() == null) {
								mandate.setSignatureDate(DirectDebitMandate.legacySignatureDate);
							}
							if (mandate.getSeqTp() == null) {
								mandate.setSeqTp(SequenceType1Code.FRST);
							}
							if (pba != null) {
								mandate.setDebtor(pba);
							}
							// Rows without a mandate reference are dropped here, after the
							// defaults above were already set on the bean.
							if (StringUtils.isBlank(mandate.getMandateReference())) {
								continue;
							}
							try {
								BigDecimal amount = mandate.getDefaultAmount();
								// check for rounding
								Currency currency = mandate.getDefaultCurrency();
								// Example: 12.345 in a currency with two fraction digits rounds
								// down to 12.34, giving a diff of 0.005. A diff replaces the
								// recorded maximum only when strictly greater, so on ties the
								// first mandate is kept. Amounts already at the currency scale
								// give a diff of zero and are ignored.
								if (null != amount && null != currency) {
									BigDecimal roundedAmount = 
											amount.setScale(currency.getDefaultFractionDigits(), RoundingMode.DOWN);
									BigDecimal diff = amount.subtract(roundedAmount);
									if (0 != BigDecimal.ZERO.compareTo(diff) && 
											diff.compareTo(maxRoundDiff[0]) > 0) {
										// new maximum of rounding
										mandateMaxRound[0] = mandate;
										maxRoundAmount[0] = mandate.getDefaultAmount();
										maxRoundDiff[0] = diff;
									}
								}
								controller.getDirectDebitMandateDao().persist(mandate);
								imported++;
							} catch (Exception e) {
								log.error("Cannot import mandate " + mandate.getMandateReference(), e);
								errors.put(mandate, e);
							}
						}
						importedOut.set(imported);
					} catch (RollbackException e) {
						controller.getErrorMessageHandler().handleRollbackException_remove(e);
					} catch (Exception e) {
						controller.getErrorMessageHandler().handleDefault(e);
					}
				});
				// show max rounding
				if (null != mandateMaxRound[0]) {
					DirectDebitMandate mandateMaxRoundToDisplay = mandateMaxRound[0];
					final NumberFormat format = NumberFormat.getInstance();
					format.setMinimumFractionDigits(
							mandateMaxRound[0].getDefaultCurrency().getDefaultFractionDigits());
					format.setMaximumFractionDigits(
							maxRoundAmount[0].scale());
					this.getDisplay().syncExec(() -> {
						MessageDialog.openInformation(this.getShell(), 
								Messages.MainWindow_importRoundingDetected_title, 
								NLS.bind(Messages.MainWindow_importRoundingDetected_text, 
								new Object[] {format.format(maxRoundAmount[0]), 
									format.format(mandateMaxRoundToDisplay.getDefaultAmountRounded()), 
								mandateMaxRoundToDisplay.getDefaultCurrency().toString()}));
					});
				}
				
				// The second number is every parsed row that was not imported, whether skipped or
				// failed. For example, 10 parsed and 7 imported shows 7 and 3.
				MessageDialog.openInformation(this.getShell(), 
						Messages.PeerBankAccounts_importResult_title, 
						NLS.bind(Messages.PeerBankAccounts_importResult_text, 
								importedOut.get(),  
								beans.size()-importedOut.get()));

			}
		} catch (Exception e) {
			log.error("Cannot import mandates", e);
			controller.getErrorMessageHandler().showImportError(null);
		}
		finally {
			// Runs on every path, even when the dialog is cancelled. Clearing the entity manager
			// and evicting the shared cache drops mandates still held from a partial import, and
			// refresh then reloads the table.
			controller.getEntityManager().clear();
			controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
			domainObjectTableViewer.refresh();
		}
	}
	

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}


	@Override
	public void refresh() {
		this.domainObjectTableViewer.refresh();
	}


	@Override
	protected String getHeaderLabel() {
		return Messages.ShortcutPanel_linkMandates_text;
	}


	@Override
	protected void createButtonsForButtonBar(Composite buttonBar) {
		// Adds the buttons in display order: new, edit, delete, import, export.
		Button btnNewButton = new Button(buttonBar, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// A new mandate starts with yesterday as its signature date and opens in the
				// generic editor. The table is refreshed only when the dialog ends with OK.
				DirectDebitMandate mandate = controller.getDirectDebitMandateDao().newInstance();   
				mandate.setSignatureDate(LocalDate.now().minusDays(1));
				
				DomainObjectEditorDialog<DirectDebitMandate> dlg = 
						new DomainObjectEditorDialog<DirectDebitMandate>(getShell(), SWT.NONE, mandate, controller);
				if (dlg.open() == Dialog.OK) {
					domainObjectTableViewer.refresh();
				}
			}
		});
		btnNewButton.setText(Messages.DirectDebitMandatesDialog_btnNewButton_text);
		
		this.btnEdit = new Button(buttonBar, SWT.NONE);
		this.btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				editCurrentSelection();
			}
		});
		this.btnEdit.setText(Messages.DirectDebitMandatesDialog_btnEdit_text);
		
		this.btnDelete = new Button(buttonBar, SWT.NONE);
		this.btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// A null selection ends the handler early, but the finally block below still
					// clears the caches and refreshes the table.
					List<DirectDebitMandate> selection = domainObjectTableViewer.prepareDeleteSelection();
					if (null == selection) {
						return;
					}

					// Every exception from the delete is wrapped in InvocationTargetException so
					// that it leaves run and is unwrapped below on the calling thread.
					new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {

						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
							try {
								SepaMandateService service = controller.getInjector().getInstance(SepaMandateService.class); 
								service.deleteMandates(selection);
							} catch (RollbackException e) {
								throw new InvocationTargetException(e);
							} catch (Exception e) {
								throw new InvocationTargetException(e);
							}
						}
					});
				} catch (InterruptedException e1) {
					controller.getErrorMessageHandler().handleDefault(e1);
				} catch (InvocationTargetException e) {
					// Unwrapping by cause: a rollback gets the removal-specific handler, other
					// exceptions get the default handler, and an Error cause goes to
					// handleUnhandled.
					if (e.getCause() instanceof RollbackException) {
						controller.getErrorMessageHandler().handleRollbackException_remove((RollbackException) e.getCause());
					} else if (e.getCause() instanceof Exception) {
						controller.getErrorMessageHandler().handleDefault((Exception) e.getCause());
					} else {
						controller.getErrorMessageHandler().handleUnhandled(e.getCause());
					}
				} catch (Exception e1) {
					controller.getErrorMessageHandler().handleDefault(e1);
				} finally {
					// As after an import, clearing and evicting keeps deleted mandates from being
					// served from the persistence context or cache when the table refreshes.
					controller.getEntityManager().clear();
					controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
					domainObjectTableViewer.refresh();
				}
			}
		});
		this.btnDelete.setText(Messages.DirectDebitMandatesDialog_btnDelete_text);
		
		Button btnImportMandates = new Button(buttonBar, SWT.NONE);
		btnImportMandates.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				importMandates();
			}
		});
		btnImportMandates.setText(Messages.BankAccounts_btnImportMandates_text);
		
		Button btnExportCsv = new Button(buttonBar, SWT.NONE);
		btnExportCsv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				exportToCsv();
			}
		});
		btnExportCsv.setText(Messages.BatchEditor_btnExport_text);
		
	}

	/**
	 * Used by the edit button and by a double click. Without a selection nothing happens;
	 * otherwise the mandate dialog opens, and the table is refreshed however the dialog was
	 * closed.
	 */
	private void editCurrentSelection() {
		DirectDebitMandate mandate = domainObjectTableViewer.getSelectedElement();
		if (null == mandate) {
			return;
		}
		DirectDebitMandateDialog dlg = new DirectDebitMandateDialog(getShell(), SWT.NONE, mandate, controller);
		dlg.open();
		this.refresh();
	}

	@Override
	protected void createContents(Composite parent) {
		// listProvider is assigned before the viewer is built from it, and exportToCsv uses it
		// later.
		this.listProvider = controller.getDirectDebitMandateDao().getAll();
		
		this.domainObjectTableViewer = new DomainObjectTableViewer<DirectDebitMandate>(parent, SWT.NONE, this.listProvider, DirectDebitMandate.class, controller, null, null, false, true, true);
		this.domainObjectTableViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		domainObjectTableViewer.getTableViewer().addDoubleClickListener( event -> editCurrentSelection());
		GuiUtils.bindButtonStateHandler(this.domainObjectTableViewer, this::setButtonState);
	}
	
	private void setButtonState() {
		GuiUtils.setButtonState(domainObjectTableViewer, this.btnEdit, this.btnDelete, null, null, null, false);
	}

}
