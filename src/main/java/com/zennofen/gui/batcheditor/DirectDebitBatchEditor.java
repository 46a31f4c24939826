/*
 * Adapts the generic batch editor to direct debit batches whose entries are direct debit
 * initiations. It supplies the batch and initiation DAOs, the SDD export directory and its lock, a
 * group filter, a PDF exporter and a default export profile. Auto-completing a batch fills in
 * mandates, imports accounts, fills in entries, generates missing mandates, corrects execution
 * dates and the batch timeline, then generates mandates again. Long service calls run in progress
 * dialogs on a worker thread, and any question for the user is passed back to the UI thread with
 * syncExec. After mandate work the persistence context and shared cache are cleared and the table
 * input is reset, so rows reload from the database.
 */
package com.zennofen.gui.batcheditor;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AddGroupTemplate;
import com.zennofen.domain.AddSddGroupTemplate;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitInitiationImportProfile;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.DirectDebitMandateStatus;
import com.zennofen.domain.HashType;
import com.zennofen.domain.ImportProfile;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.SddFormat;
import com.zennofen.exporter.fop.FopExporter;
import com.zennofen.exporter.fop.FopExporterSdd;
import com.zennofen.gui.BeanGui;
import com.zennofen.gui.ExportProfileDialog;
import com.zennofen.gui.Messages;
import com.zennofen.gui.annotation.Filter;
import com.zennofen.gui.annotation.SddGroupFilter;
import com.zennofen.gui.domainobject.DomainObjectEditor;
import com.zennofen.gui.domainobject.DomainObjectEditorDialog;
import com.zennofen.gui.domainobject.MenuItemProvider;
import com.zennofen.reconciliation.ReconciliationService;
import com.zennofen.service.DirectDebitBatchService;
import com.zennofen.service.SepaMandateService;
import com.zennofen.service.SettingsService;
import com.zennofen.validation.Validator;

import jakarta.persistence.EntityManager;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class DirectDebitBatchEditor extends BatchEditor<DirectDebitBatch, DirectDebitInitiation> {

	/**
	 * init() runs before the own bank account editor is built. That editor receives the batch
	 * object held by inputBatch at construction time, not the reference itself.
	 */
	public DirectDebitBatchEditor(Composite parent, int style, Controller controller,
			AtomicReference<DirectDebitBatch> inputBatch, Validator<DirectDebitInitiation> elementTypeValidator) {
		super(parent, style, controller, inputBatch, controller.getDirectDebitBatchDao(),
				controller.getDirectDebitInitiationDao(), DirectDebitInitiation.class, elementTypeValidator);
		this.init();
		this.ownBankAccountEditor = new DomainObjectEditor<>(compositeOwnBankAccount, style,
				inputBatch.get(), controller, null, 3);
		// Sets the widget key that SWTBot uses to find this shell in UI tests.
		parent.getShell().setData("org.eclipse.swtbot.widget.key", DirectDebitBatchEditor.class.getCanonicalName()); //$NON-NLS-1$
		domainObjectTableViewer.addContextMenuItemProvider(new MenuItemProvider() {

			@Override
			public MenuItem getMenuItem(Menu parent, ViewerCell cell) {
				// No menu entry is offered while the table is read-only or the clicked cell has no
				// element.
				if (!domainObjectTableViewer.isEditable() || null == cell.getElement()) {
					return null;
				}
				DirectDebitInitiation element = (DirectDebitInitiation) cell.getElement();
				// The mandate is found by the reference stored in the initiation's MndtId. If no
				// stored mandate matches, the row gets no "open mandate" item.
				DirectDebitMandate mandate = controller.getDirectDebitMandateDao().getByMandateReference(element.getMndtId());
				if (null == mandate) {
					return null;
				}
				MenuItem item = new MenuItem(parent, SWT.PUSH);
				item.setText(Messages.BankStatements_openMandate);
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						DomainObjectEditorDialog<DirectDebitMandate> editor = new DomainObjectEditorDialog<>(getShell(), SWT.NONE,
								mandate, controller);
						// The row is updated from the mandate only when the dialog closes with OK.
						// The mandate data is copied into the initiation, merged and the table
						// redrawn, so the row shows the edited mandate.
						if (editor.open() == Window.OK) {
							if (null != mandate) {
								element.copyMandateInformation(mandate, true, omitBic());
								controller.getDirectDebitInitiationDao().merge(element);
								domainObjectTableViewer.refresh();
							}
						}
					}
				});
				return item;
			}
		});
	}

	@Override
	protected void fillInElement(DirectDebitInitiation ddi) {
		// Delegates to DirectDebitBatchService, fetched from the injector on each call.
		var srv = controller.getInjector().getInstance(DirectDebitBatchService.class);
		srv.fillInElement(ddi);
	}

	@Override
	protected void setElementDefaults() {
		var batch = getBatch();
		var dao = controller.getDirectDebitInitiationDao();
		// Applies the DAO defaults in place to every entry of the current batch. An empty batch
		// does nothing.
		for (var ddi : batch.getEntries()) {
			dao.setDefaults(ddi);
		}
	}

	@Override
	protected Path getExportDirectory() {
		return controller.getSettingsService().getSddExportDirectory();
	}

	@Override
	protected boolean isAllowedToChooseOutput() {
		// The user may pick the output location only when the settings do not lock the SDD export
		// directory.
		return !controller.getInjector().getInstance(SettingsService.class).getSddExportDirectoryLocked();
	}

	@Override
	protected void addTransactionsForGroupTemplate(AddGroupTemplate template, AtomicReference<Boolean> limitReached) throws Exception {
		controller.getDirectDebitBatchService().addTransactionsForGroupTemplate(getBatch(), template, limitReached);
	}

	@Override
	protected AddGroupTemplate getNewGroupTemplate() {
		var template = new AddSddGroupTemplate();
		// New group templates default to an execution date seven days ahead, for example the 10th
		// when created on the 3rd.
		template.setExecutionDate(LocalDate.now().plusDays(7));
		return template;
	}

	@Override
	protected void refresh() {
		super.refresh();
	}

	/**
	 * A single SddGroupFilter instance is shared by all editors of this type and handed to the
	 * base class through getGroupFilter.
	 */
	private static final Filter<PeerBankAccountGroup> filter = new SddGroupFilter();

	@Override
	protected Filter<PeerBankAccountGroup> getGroupFilter() {
		return filter;
	}

	@Override
	protected void tryToCompleteBatch() throws Exception {
		fillInMandates(getBatch().getEntries());
		importAccounts(controller, getBatch().getEntries());
		fillIn(getBatch().getEntries());
		generateMissingMandates(getBatch().getEntries());
		fixExecutionDates(getBatch().getEntries());
		fixTimeLine(getBatch());
		generateMissingMandates(getBatch().getEntries());
	}

	/**
	 * The service computes timeline fixes on a worker thread; if it finds any, the user is asked
	 * on the UI thread and the fixes are applied only on yes. Errors go to the default error
	 * handler. The finally block merges the batch whether or not fixes were found, accepted or
	 * failed.
	 */
	protected void fixTimeLine(DirectDebitBatch batch) {
		try {
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			pmd.open();
			pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);

			// run(true, false) forks the work off the UI thread and gives the user no cancel
			// button.
			pmd.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.BatchEditor_busyImporting, IProgressMonitor.UNKNOWN);
					var srv = controller.getInjector().getInstance(DirectDebitBatchService.class);
					var fixes = srv.fixTimeLineProblems(batch);
					if (fixes.hasAny()) {
						// The anonymous Runnable cannot assign a local variable, so the answer
						// travels back in an AtomicReference. syncExec blocks the worker until the
						// question is answered, so the value is set before it is read.
						AtomicReference<Boolean> doFixesRef = new AtomicReference<>(false);
						getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								doFixesRef.set(MessageDialog.openQuestion(getShell(),
										Messages.DirectDebitBatchEditor_confirmFixTimeline_title,
										Messages.DirectDebitBatchEditor_confirmFixTimeline_text));
							}
						});
						if (doFixesRef.get()) {
							fixes.apply();
						}
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			controller.getErrorMessageHandler().handleDefault(e);
		} finally {
			controller.getGenericDao().merge(batch);
		}
	}

	/**
	 * Table validation is switched off while the mandate service updates the entries, and the
	 * finally block switches it back on. The finally block also runs after the early return in the
	 * catch.
	 */
	private void fillInMandates(Collection<DirectDebitInitiation> elements) {
		try {
			domainObjectTableViewer.setValidationEnabled(false);
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			pmd.open();
			pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);

			pmd.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// The total amount of progress work equals the number of entries. For example,
					// 40 entries gives 40 units.
					monitor.beginTask(Messages.BatchEditor_busyUsingAddressbook, elements.size());
					try {
						var service = controller.getInjector().getInstance(SepaMandateService.class);
						service.updateMandates(elements, omitBic(), monitor);
					} catch (Exception e) {
						// The runnable may only throw InvocationTargetException or
						// InterruptedException, so other failures are wrapped. pmd.run rethrows
						// them to the catch below.
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			// Logs the wrapped cause when there is one, else the exception itself.
			log.error("Cannot generate mandates", e.getCause() != null ? e.getCause() : e); //$NON-NLS-1$
			MessageDialog.openError(getShell(), Messages.DirectDebitBatchEditor_cannotGenerateMandates_title,
					Messages.DirectDebitBatchEditor_cannotGenerateMandates_title);
			return;
		} finally {
			// clear() detaches every managed entity and evictAll() empties the shared cache.
			// Setting the input to null drops the old row objects, so the following refresh loads
			// fresh data.
			var em = controller.getInjector().getInstance(EntityManager.class);
			em.clear();
			em.getEntityManagerFactory().getCache().evictAll(); // Ensure no dirty data
			domainObjectTableViewer.setValidationEnabled(true);
			domainObjectTableViewer.getTableViewer().setInput(null); // Ensure no dirty data
			domainObjectTableViewer.refresh();
		}
	}

	/**
	 * Used by the generate-mandates action; it works only on the entries currently selected in the
	 * table.
	 */
	protected void generateMissingMandates() {
		List<DirectDebitInitiation> elements = domainObjectTableViewer.getSelection();
		generateMissingMandates(elements);
	}

	/**
	 * The service may set exportedFrst while generating mandates. When it does and the user
	 * agrees, a second progress run moves those entries' mandates from EXPORTED_FRST to ACTIVE.
	 * Cleanup and validation reset run in finally on every path.
	 */
	protected void generateMissingMandates(Collection<DirectDebitInitiation> elements) {
		try {
			domainObjectTableViewer.setValidationEnabled(false);
			AtomicReference<Boolean> exportedFrst = new AtomicReference<>(false);
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			pmd.open();
			pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
			pmd.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.BatchEditor_busyUsingAddressbook, elements.size());
					try {
						var service = controller.getInjector().getInstance(SepaMandateService.class);
						service.generateMandates(elements, monitor, exportedFrst);
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					}
				}
			});
			// The question is shown only when the flag was set; the && skips the dialog otherwise.
			if (exportedFrst.get() && MessageDialog.openQuestion(getShell(), Messages.DirectDebitBatchEditor_foundExportedFirst_title,
					Messages.DirectDebitBatchEditor_foundExportedFirst_text)) {
				pmd = new ProgressMonitorDialog(getShell());
				pmd.open();
				pmd.getShell().setText(Messages.BatchEditor_zennofenBusy);
				pmd.run(true, false, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask(Messages.BatchEditor_busyUsingAddressbook, elements.size());
						try {
							var service = controller.getInjector().getInstance(SepaMandateService.class);
							service.updateStatus(elements, DirectDebitMandateStatus.EXPORTED_FRST, DirectDebitMandateStatus.ACTIVE, monitor);
						} catch (Exception e) {
							throw new InvocationTargetException(e);
						}
					}
				});
			}
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("Cannot generate mandates", e != null ? e : e.getCause()); //$NON-NLS-1$
			MessageDialog.openError(getShell(), Messages.DirectDebitBatchEditor_cannotGenerateMandates_title,
					Messages.DirectDebitBatchEditor_cannotGenerateMandates_title);
			return;
		} finally {
			var em = controller.getInjector().getInstance(EntityManager.class);
			em.clear();
			em.getEntityManagerFactory().getCache().evictAll(); // Ensure no dirty data
			domainObjectTableViewer.setValidationEnabled(true);
			domainObjectTableViewer.getTableViewer().setInput(null); // Ensure no dirty data
			domainObjectTableViewer.refresh();
		}
	}

	@Override
	protected ExportProfileDialog<DirectDebitInitiationImportProfile> getExportProfileDialog(ImportProfile defaultProfile) {
		// The default profile must be a DirectDebitInitiationImportProfile or null, or the cast
		// throws ClassCastException. Every stored initiation profile is offered.
		return new ExportProfileDialog<>(getShell(), (DirectDebitInitiationImportProfile) defaultProfile,
				controller.getDirectDebitInitiationImportProfileDao().getAll(), DirectDebitInitiationImportProfile.class,
				DirectDebitInitiation.class, controller);
	}

	@Override
	protected void customActionHandler(String key) {
		// Action keys are the same message strings that addCustomAction registers, so the button
		// labels double as identifiers. Unknown keys are ignored.
		if (Messages.DirectDebitBatchEditor_btnGenerateMandates.equals(key)) {
			generateMissingMandates();
		} else if (Messages.DirectDebitBatchEditor_btnConfirmSeqTpOk.equals(key)) {
			confirmSeqTpOk();
		}
	}

	/**
	 * Needs a non-empty selection and otherwise only shows a hint. The status change runs directly
	 * on the UI thread with no progress monitor. The finally block redraws the table even after
	 * the error return.
	 */
	private void confirmSeqTpOk() {
		List<DirectDebitInitiation> elements = domainObjectTableViewer.getSelection();
		if (elements.isEmpty()) {
			MessageDialog.openInformation(getShell(), Messages.BatchEditor_selectTransactions_title, Messages.BatchEditor_selectTransactions_text);
			return;
		}
		var service = controller.getInjector().getInstance(SepaMandateService.class);
		try {
			service.updateStatus(elements, DirectDebitMandateStatus.EXPORTED_FRST, DirectDebitMandateStatus.ACTIVE, null);
		} catch (Exception e) {
			log.error("Could not update sequence type", e); //$NON-NLS-1$
			controller.getErrorMessageHandler().handleDefault(e);
			return;
		} finally {
			domainObjectTableViewer.refresh();
		}
	}

	@Override
	protected void addCustomAction(List<String> list) {
		list.add(Messages.DirectDebitBatchEditor_btnGenerateMandates);
		list.add(Messages.DirectDebitBatchEditor_btnConfirmSeqTpOk);
	}

	@Override
	protected boolean confirmAutoCompleteBatch() {
		return MessageDialog.openQuestion(getShell(), Messages.BatchEditor_confirmAutoComplete_title,
				Messages.DirectDebitBatchEditor_confirmAutoComplete_text);
	}

	@Override
	protected ImportProfile getDefaultExportProfile() {
		DirectDebitInitiationImportProfile profile = new DirectDebitInitiationImportProfile();
		// Maps every property to itself through BeanGui built from the feature manager.
		ImportProfile.setIdentityMapping(profile, new BeanGui(controller.getFeatureManager()));
		return profile;
	}

	@Override
	protected FopExporter<DirectDebitBatch> getFopExporter(ApplicationSettings applicationSettings) {
		FopExporterSdd fopExporter = controller.getInjector().getInstance(FopExporterSdd.class);
		// Applies the SDD comparator from the application settings to the PDF exporter before
		// returning it.
		fopExporter.setComparator(applicationSettings.getPdfExportComparatorSDD());
		return fopExporter;
	}

	@Override
	protected void updateOwnBankAccount(DirectDebitInitiation tx) throws Exception {
		controller.getDirectDebitBatchService().updateOwnBankAccount(tx);
	}

	@Override
	protected ReconciliationService.RescheduleResult<DirectDebitBatch> rescheduleInternal() {
		var reconciliationService = controller.getInjector().getInstance(ReconciliationService.class);
		return reconciliationService.reschedule(getBatch());
	}

	@Override
	protected void updateCurrency(DirectDebitInitiation batchElement) {
		// SEPA is defined to use EUR as currency
		batchElement.setInstdAmt_Ccy(Currency.EUR);

	}

	@Override
	protected HashType getAppendedHashType(OwnBankAccount oba) {
		return oba.getAppendedHashSdd();
	}
	
	@Override
	protected boolean isFormatIT(OwnBankAccount oba) {
		// A null account counts as not IT. Otherwise the result is true only when the account's
		// default SDD format is IT.
		if (null == oba) {
			return false;
		}
		if (oba.getDefaultSddFormat() == SddFormat.IT) {
			return true;
		}
		return false;
	}
}
