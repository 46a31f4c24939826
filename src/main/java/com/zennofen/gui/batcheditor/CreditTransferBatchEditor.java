/*
 * Adapts the generic batch editor to credit-transfer batches. The constructor hands the
 * credit-transfer DAOs, element class and validator to the base, runs its init, and then builds an
 * own-bank-account editor for the batch. Most work on elements (filling them in, group-template
 * expansion, own bank account updates) is passed to the controller's credit-transfer batch
 * service. Export behaviour comes from the settings service for the directory and its lock, and
 * from the injector for the PDF exporter. Rescheduling comes from the ReconciliationService, also
 * taken from the injector.
 */
package com.zennofen.gui.batcheditor;

import com.zennofen.controller.Controller;
import com.zennofen.dao.CreditTransferInitiationDao;
import com.zennofen.domain.AddGroupTemplate;
import com.zennofen.domain.AddSctGroupTemplate;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.CreditTransferInitiationImportProfile;
import com.zennofen.domain.HashType;
import com.zennofen.domain.ImportProfile;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.SctFormat;
import com.zennofen.exporter.fop.FopExporter;
import com.zennofen.exporter.fop.FopExporterSct;
import com.zennofen.gui.BeanGui;
import com.zennofen.gui.ExportProfileDialog;
import com.zennofen.gui.Messages;
import com.zennofen.gui.annotation.Filter;
import com.zennofen.gui.annotation.SctGroupFilter;
import com.zennofen.gui.domainobject.DomainObjectEditor;
import com.zennofen.reconciliation.ReconciliationService;
import com.zennofen.service.SettingsService;
import com.zennofen.validation.Validator;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

public final class CreditTransferBatchEditor
		extends
			BatchEditor<CreditTransferBatch, CreditTransferInitiation> {

	public CreditTransferBatchEditor(Composite parent, int style,
			Controller controller,
			AtomicReference<CreditTransferBatch> inputBatch,
			Validator<CreditTransferInitiation> elementTypeValidator) {
		super(parent, style, controller, inputBatch,
				controller.getCreditTransferBatchDao(),
				controller.getCreditTransferInitiationDao(),
				CreditTransferInitiation.class, elementTypeValidator);
		super.init();
		// Receives the batch object held at construction time, not the holder, so later
		// replacement of the held batch is not reflected in this sub-editor.
		this.ownBankAccountEditor = new DomainObjectEditor<>(
				this.compositeOwnBankAccount, style, inputBatch.get(),
				controller, null, 3);
		// lets SWTBot tests find this editor's shell
		parent.getShell().setData("org.eclipse.swtbot.widget.key",
				CreditTransferBatchEditor.class.getCanonicalName());
	}

	@Override
	protected void fillInElement(CreditTransferInitiation e) {
		this.controller.getCreditTransferBatchService().fillInElement(e);

	}

	@Override
	protected void setElementDefaults() {
		CreditTransferBatch batch = getBatch();
		CreditTransferInitiationDao dao = this.controller
				.getCreditTransferInitiationDao();
		// Applies DAO defaults to every entry of the current batch; an empty batch does nothing.
		for (CreditTransferInitiation cti : batch.getEntries()) {
			dao.setDefaults(cti);
		}

	}

	@Override
	protected Path getExportDirectory() {
		return this.controller.getSettingsService().getSctExportDirectory();
	}

	@Override
	protected boolean isAllowedToChooseOutput() {
		// Output may be chosen only while the credit-transfer export directory is not locked in
		// the settings.
		return !this.controller.getInjector().getInstance(
				SettingsService.class).getSctExportDirectoryLocked();
	}

	@Override
	protected void addTransactionsForGroupTemplate(
			AddGroupTemplate template,
			AtomicReference<Boolean> limitReached) throws Exception {
		this.controller.getCreditTransferBatchService()
				.addTransactionsForGroupTemplate(getBatch(), template,
						limitReached);

	}

	@Override
	protected AddGroupTemplate getNewGroupTemplate() {
		return new AddSctGroupTemplate();
	}

	/**
	 * Static, so one filter instance is shared by all editors of this type.
	 */
	private static final SctGroupFilter filter = new SctGroupFilter();

	@Override
	protected Filter<PeerBankAccountGroup> getGroupFilter() {
		return filter;
	}

	@Override
	protected ExportProfileDialog<CreditTransferInitiationImportProfile> getExportProfileDialog(
			ImportProfile defaultProfile) {
		// The default profile is cast to the credit-transfer profile type, and every stored
		// credit-transfer import profile is offered as a choice.
		return new ExportProfileDialog<CreditTransferInitiationImportProfile>(
				getShell(), (CreditTransferInitiationImportProfile) defaultProfile,
				this.controller.getCreditTransferInitiationImportProfileDao()
						.getAll(),
				CreditTransferInitiationImportProfile.class,
				CreditTransferInitiation.class, this.controller);
	}

	@Override
	protected void tryToCompleteBatch() throws Exception {
		// Each step re-reads the entries from the current batch: accounts are imported, then
		// elements are filled in, then execution dates are fixed.
		importAccounts(this.controller, getBatch().getEntries());
		fillIn(getBatch().getEntries());
		fixExecutionDates(getBatch().getEntries());
	}

	@Override
	protected boolean confirmAutoCompleteBatch() {
		return MessageDialog.openQuestion(getShell(),
				Messages.BatchEditor_confirmAutoComplete_title,
				Messages.CreditTransferBatchEditor_confirmAutoComplete_text);

	}

	@Override
	protected ImportProfile getDefaultExportProfile() {
		// A new profile with an identity mapping is built on every call.
		CreditTransferInitiationImportProfile profile = new CreditTransferInitiationImportProfile();
		ImportProfile.setIdentityMapping(profile,
				new BeanGui(this.controller.getFeatureManager()));
		return profile;
	}

	@Override
	protected FopExporter<CreditTransferBatch> getFopExporter(
			ApplicationSettings applicationSettings) {
		FopExporterSct fopExporter = this.controller.getInjector()
				.getInstance(FopExporterSct.class);
		// Uses the credit-transfer PDF comparator from the application settings, set on whatever
		// exporter instance the injector returns.
		fopExporter.setComparator(applicationSettings
				.getPdfExportComparatorCT());
		return fopExporter;
	}

	@Override
	protected void updateOwnBankAccount(CreditTransferInitiation tx)
			throws Exception {
		this.controller.getCreditTransferBatchService()
				.updateOwnBankAccount(tx);
	}

	@Override
	protected ReconciliationService.RescheduleResult<CreditTransferBatch> rescheduleInternal() {
		ReconciliationService reconciliationService = this.controller
				.getInjector().getInstance(ReconciliationService.class);
		return reconciliationService.reschedule(getBatch());
	}

	@Override
	protected void updateCurrency(CreditTransferInitiation batchElement) {
		CreditTransferBatch batch = batchElement.getBatch();
		// The element's currency is overwritten only when it has a batch with a non-null account
		// currency; for example, a batch account currency of EUR sets the instructed amount
		// currency to EUR, while a missing batch leaves the element unchanged.
		if (null != batch && null != batch.getAcct_Ccy()) {
			batchElement.setInstdAmt_Ccy(batch.getAcct_Ccy());
		}

	}

	@Override
	protected HashType getAppendedHashType(OwnBankAccount oba) {
		return oba.getAppendedHashSct();
	}

	@Override
	protected boolean isFormatIT(OwnBankAccount oba) {
		// A null account yields false; otherwise the result is true only when the account's
		// default SCT format is IT.
		if (null == oba) {
			return false;
		}
		if (oba.getDefaultSctFormat() == SctFormat.IT) {
			return true;
		}
		return false;

	}
}
