/*
 * An SWT panel that lists transaction batches in a table filtered by visibility, with buttons to
 * create, edit, archive or unarchive, remove, import and duplicate batches. Subclasses supply the
 * header, element validator, import dialog and duplication, and must call init() after
 * construction, which builds the own-account validators, creates the widgets and subscribes to the
 * event bus. The mutable visibilityList is shared with the list provider, so the hide-archived
 * check box changes which batches the next table refresh loads. Each selection change re-evaluates
 * the button states and swaps the archive button's delegate between archiving and unarchiving.
 * Bulk actions run in a progress dialog and end with a refresh that clears the persistence context
 * and its cache.
 */
package com.zennofen.gui.batch;

import com.google.common.eventbus.EventBus;
import com.zennofen.controller.Controller;
import com.zennofen.dao.BatchDao;
import com.zennofen.dao.BatchElementDao;
import com.zennofen.dao.CreditTransferBatchDao;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.BatchElement;
import com.zennofen.domain.BatchStatus;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch_;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.domain.Visibility;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.MainWindowComponent;
import com.zennofen.gui.Messages;
import com.zennofen.gui.batcheditor.BatchDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.events.ScheduledTasksCompositeRefreshRequestEvent;
import com.zennofen.license.FeatureManager;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.service.BatchService;
import com.zennofen.validation.BicValidator;
import com.zennofen.validation.IbanValidator;
import com.zennofen.validation.OwnBankAccountBicValidator;
import com.zennofen.validation.OwnBankAccountIbanValidatorEmptyOk;
import com.zennofen.validation.Validator;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel base class over a pair of mutually bound types: each batch is a TransactionBatch of
 * ElementType, and each element is a BatchElement of that same BatchType.
 */
public abstract class AbstractBatchesComposite<BatchType extends AbstractModelObject & TransactionBatch<ElementType>, ElementType extends AbstractModelObject & BatchElement<BatchType>>
		extends MainWindowComponent {

	private final Controller controller;

	private final BatchElementDao<ElementType, BatchType> elementDao;
	private final BatchDao<BatchType, ElementType> batchDao;
	private final BatchService batchService;
	private final Class<BatchType> batchTypeClass;
	private final Class<ElementType> elementTypeClass;
	private final EventBus eventBus;
	private final FeatureManager featureManager;
	/**
	 * Assigned in createContents and null before it, which is why refresh() checks for null.
	 */
	private DomainObjectTableViewer<BatchType> batchTableViewer;

	/**
	 * An ArrayList copy is needed because Arrays.asList alone is fixed-size and the clear/add in
	 * the hide-archived listener would throw on it.
	 */
	private List<Visibility> visibilityList = new ArrayList<>(Arrays.asList(Visibility.VISIBLE));

	/**
	 * Both validators are set by initIbanBicValidators and are never left null once init() has
	 * run.
	 */
	private IbanValidator obaIbanValidator;
	private BicValidator obaBicValidator;

	private Logger log = LoggerFactory.getLogger(AbstractBatchesComposite.class);

	/**
	 * Delegate for the archive button, replaced by updateArchiveButton; while it is still null,
	 * clicking the archive button does nothing.
	 */
	private SelectionListener archiveBtnSelectionListener = null;

	/**
	 * Asks the feature manager which validator classes to use, possibly substitutes, and
	 * instantiates them through their no-argument constructors.
	 */
	private void initIbanBicValidators() {
		assert (getController() != null);
		IbanValidator ibanValidator = null;
		BicValidator bicValidator = null;
		try {
			Class<IbanValidator> clazz = getController().getFeatureManager()
					.overrideValidator(OwnBankAccountIbanValidatorEmptyOk.class);
			ibanValidator = clazz.getDeclaredConstructor().newInstance();

			Class<BicValidator> clazzBicValidator = getController().getFeatureManager()
					.overrideValidator(OwnBankAccountBicValidator.class);
			bicValidator = clazzBicValidator.getDeclaredConstructor().newInstance();

		} catch (Exception e) {
			log.error("Cannot create OwnBankAccountIbanValidatorEmptyOk", e);
		} finally {
			// If either instance is missing, both are reset to the defaults, so a working IBAN
			// validator is never paired with a fallback BIC validator.
			if (ibanValidator == null || bicValidator == null) {
				ibanValidator = new OwnBankAccountIbanValidatorEmptyOk();
				bicValidator = new OwnBankAccountBicValidator();
			}
			obaIbanValidator = ibanValidator;
			obaBicValidator = bicValidator;
		}
	}

	protected AbstractBatchesComposite(Controller controller, BatchDao<BatchType, ElementType> batchDao,
			BatchElementDao<ElementType, BatchType> elementDao, BatchService batchService,
			EventBus eventBus, FeatureManager featureManager, Class<BatchType> batchTypeClass,
			Class<ElementType> elementTypeClass, Composite parent, int style) {
		super(parent, style);
		this.controller = controller;
		this.batchDao = batchDao;
		this.elementDao = elementDao;
		this.batchService = batchService;
		this.eventBus = eventBus;
		this.featureManager = featureManager;
		this.batchTypeClass = batchTypeClass;
		this.elementTypeClass = elementTypeClass;
	}

	/**
	 * Validators are built before the widgets are created. Unregistering on dispose stops the
	 * event bus from delivering events to a disposed panel.
	 */
	protected void init() {
		initIbanBicValidators();
		setLayout(new GridLayout(1, false));
		createComponent();
		getEventBus().register(this);
		addDisposeListener(disposeEvent -> getEventBus().unregister(this));
	}

	@Override
	protected abstract String getHeaderLabel();

	/**
	 * The supplier returns the live list rather than a snapshot, so later edits made by the
	 * hide-archived check box reach whatever the provider reads.
	 */
	protected DomainObjectListProvider<BatchType> getListProvider() {
		Supplier<List<Visibility>> visibilityListSupplier = () -> visibilityList;
		return batchDao.getByVisibility(visibilityListSupplier);
	}

	private void addBatchDoubleClickListener() {
		getBatchTableViewer().getTableViewer().addDoubleClickListener(event -> {
			try {
				IStructuredSelection selection = ((IStructuredSelection) getBatchTableViewer().getTableViewer()
						.getSelection());
				// Double-clicking opens the editor only when exactly one row is selected; anything
				// else is ignored silently.
				if (selection.size() != 1) {
					return;
				}

				@SuppressWarnings("unchecked")
				BatchType batchToEdit = (BatchType) selection.getFirstElement();
				editBatch(batchToEdit);

			} catch (Exception e) {
				getController().getErrorMessageHandler().handleDefault(e);
			}
		});
	}

	protected void editBatch(BatchType batchToEdit) {
		// Runs when the dialog is disposed, so the table and the scheduled-tasks view are
		// refreshed after every edit session.
		var listener = (DisposeListener) disposeEvent -> {
			// Refresh batches overview
			getBatchTableViewer().refresh();
			eventBus.post(new ScheduledTasksCompositeRefreshRequestEvent());
		};
		BatchDialog<BatchType, ElementType> batchDlg = new BatchDialog<>(getShell(), batchDao,
				elementDao, elementTypeClass, batchTypeClass, getValidator(),
				listener);
		batchDlg.setController(getController());
		batchDlg.setBatch(new AtomicReference<>(batchToEdit));
		batchDlg.setAutoDeleteBatchIfEmpty(true);
		// Called before open() so the dialog starts with the batch's missing values already set.
		batchToEdit.setMissingValues();
		batchDlg.open();
	}

	protected abstract Validator<? extends ElementType> getValidator();

	/**
	 * Does nothing on an empty selection; otherwise it asks for confirmation with texts that
	 * depend on the action and only then processes the whole selection.
	 */
	protected void performActionOnSelectedBatch(BatchAction action) {
		List<BatchType> batches = getBatchTableViewer().getSelection();
		if (batches.isEmpty()) {
			return;
		}
		String title, text;
		switch (action) {
		case DELETE:
			title = Messages.ImportProfileViewer_confirmRemove_title;
			text = Messages.ImportProfileViewer_confirmRemove_text;
			break;
		case ARCHIVE:
			title = Messages.MainWindow_confirmArchive_title;
			text = Messages.MainWindow_confirmArchive_text;
			break;
		case UNARCHIVE:
			title = Messages.MainWindow_confirmUnarchive_title;
			text = Messages.MainWindow_confirmUnarchive_text;
			break;
		default:
			throw new IllegalArgumentException("Unsupported operation");
		}

		if (MessageDialog.openQuestion(getShell(), title, text)) {
			try {
				// The batches are processed on a forked, non-cancelable job, while the dialog
				// shows an indeterminate progress bar.
				new ProgressMonitorDialog(getShell()).run(true, false, monitor -> {
					monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
					for (BatchType batch : batches) {
						// Each batch is merged into the entity manager first; DELETE works on this
						// managed copy, while ARCHIVE and UNARCHIVE change the selected object and
						// merge that.
						BatchType mergedBatch = getController().getEntityManager().merge(batch);
						try {
							switch (action) {
							case DELETE:
								CreditTransferBatchDao dao = getController().getInjector()
										.getInstance(CreditTransferBatchDao.class);
								// Exported files attached to the batch are replaced with null
								// before the batch itself is removed.
								dao.replaceExportedFiles(mergedBatch, null);
								getController().getGenericDao().removeGeneric(mergedBatch);
								break;
							case ARCHIVE:
								batch.setVisibility(Visibility.ARCHIVED);
								getController().getGenericDao().merge(batch);
								break;
							case UNARCHIVE:
								batch.setVisibility(Visibility.VISIBLE);
								getController().getGenericDao().merge(batch);
								break;
							default:
								throw new IllegalArgumentException();
							}
						} catch (Exception e) {
							// The runnable may only throw checked InvocationTargetException, so
							// failures are wrapped; the first failure stops the loop and leaves
							// later batches untouched.
							throw new InvocationTargetException(e);
						}
					}
				});
			} catch (InterruptedException e) {
				getController().getErrorMessageHandler().handleDefault(e);
			} catch (InvocationTargetException e) {
				// Ordinary exceptions go to the default handler; Errors and other throwables go to
				// the unhandled path.
				if (e.getCause() instanceof Exception) {
					getController().getErrorMessageHandler().handleDefault((Exception) e.getCause());
				} else {
					getController().getErrorMessageHandler().handleUnhandled(e.getCause());
				}
			}
			// Runs after success and failure alike, so batches already processed before an error
			// are shown in their new state.
			refresh();
		}
	}
	/**
	 * Wraps the base button bar in a margin-free one-column grid and adds a second row holding the
	 * hide-archived check box.
	 */
	@Override
	protected Composite createButtonBar(final Composite parent) {
		Composite buttonBarWrapper = new Composite(parent, SWT.NONE);
		GridLayout buttonBarWrapperLayout = new GridLayout(1, false);
		buttonBarWrapperLayout.marginHeight = 0;
		buttonBarWrapperLayout.marginWidth = 0;
		buttonBarWrapperLayout.marginLeft = 0;
		buttonBarWrapper.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
		buttonBarWrapper.setLayout(buttonBarWrapperLayout);

		super.createButtonBar(buttonBarWrapper);

		Composite visibilityView = new Composite(buttonBarWrapper, SWT.NONE);
		visibilityView.setLayout(new RowLayout(SWT.HORIZONTAL));
		visibilityView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		btnHideArchived = new Button(visibilityView, SWT.CHECK | SWT.WRAP);
		btnHideArchived.setText(Messages.MainWindow_btnHideArchived_text);
		// Checked by default, which matches visibilityList starting with VISIBLE only.
		btnHideArchived.setSelection(true);
		RowData btnHideArchivedLayoutData = new RowData(SWT.DEFAULT, SWT.DEFAULT);
		btnHideArchived.setLayoutData(btnHideArchivedLayoutData);

		return buttonBarWrapper;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite buttonBar) {
		btnNew = new Button(buttonBar, SWT.NONE);
		btnNew.setText(Messages.MainWindow_btnNew_text);

		btnEdit = new Button(buttonBar, SWT.NONE);
		btnEdit.setText(Messages.MainWindow_btnEdit_text);

		btnArchive = new Button(buttonBar, SWT.NONE);
		btnArchive.setText(Messages.MainWindow_btnArchive_text);

		btnRemove = new Button(buttonBar, SWT.NONE);
		btnRemove.setText(Messages.MainWindow_btnRemove_text);

		btnImport = new Button(buttonBar, SWT.NONE);
		btnImport.setText(Messages.MainWindow_btnImport_text);

		btnDuplicate = new Button(buttonBar, SWT.NONE);
		btnDuplicate.setText(Messages.MainWindow_btnDuplicate_text);
	}

	/**
	 * Final so subclasses cannot bypass the listener wiring; addListeners needs the buttons from
	 * createButtonsForButtonBar to exist already.
	 */
	@Override
	protected final void createContents(final Composite parent) {
		DomainObjectListProvider<BatchType> listProvider = getListProvider();
		batchTableViewer = new DomainObjectTableViewer<>(parent, SWT.NONE, listProvider, batchTypeClass,
				controller, null);

		getBatchTableViewer().setParent(parent);
		getBatchTableViewer().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// Sort key comes from the direct-debit metamodel's creation-time attribute and is used for
		// every batch type.
		getBatchTableViewer().setSorting(DirectDebitBatch_.creDtTm.getName(), 1);

		addBatchDoubleClickListener();
		addListeners();

		// From now on, selection changes re-run setButtonState.
		GuiUtils.bindButtonStateHandler(batchTableViewer, this::setButtonState);
	}

	private void setButtonState() {
		// The edit button and three callbacks go to GuiUtils; the first callback enables the
		// duplicate button and the other two disable it.
		GuiUtils.setButtonState(batchTableViewer, btnEdit, null,
				e -> btnDuplicate.setEnabled(true), () -> btnDuplicate.setEnabled(false),
				() -> btnDuplicate.setEnabled(false), false);

		updateArchiveButton();
		updateRemoveButton();
	}

	void addListeners() {
		btnNew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Create a new batch in the database
				BatchType batch = batchDao.newInstance();
				// Merging first persists the new batch, so the refresh shows it and the editor
				// receives the managed instance returned by merge.
				batch = batchDao.merge(batch);
				getBatchTableViewer().refresh();
				editBatch(batch);
			}
		});

		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				IStructuredSelection selection = ((IStructuredSelection) getBatchTableViewer().getTableViewer()
						.getSelection());
				if (selection.size() != 1) {
					MessageDialog.openWarning(getShell(), Messages.MainWindow_selectItem_title,
							Messages.MainWindow_selectItem_text);
					return;
				}

				@SuppressWarnings("unchecked")
				BatchType batchToEdit = (BatchType) selection.getFirstElement();

				editBatch(batchToEdit);
			}
		});

		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				performActionOnSelectedBatch(BatchAction.DELETE);
			}
		});

		btnArchive.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Forwards to whichever archive or unarchive handler updateArchiveButton installed
				// last.
				if (null != archiveBtnSelectionListener) {
					archiveBtnSelectionListener.widgetSelected(event);
				}
			}
		});
		btnImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				TransactionBatch<ElementType> batch = null;
				try {
					batch = showImportDialog();
					if (null != batch) {
						// Only an imported batch with a blank own-account IBAN gets it filled in
						// by the service and the table refreshed.
						if (StringUtils.isBlank(batch.getAcct_Id_IBAN())) {
							batchService.updateOwnBankAccount(batch);
							getBatchTableViewer().refresh();
						}
					}
				} catch (Exception e) {
					log.error("Cannot import file", e);
					// Any failure, including one from updating the account, is logged and reported
					// as a generic import error.
					getController().getErrorMessageHandler().showImportError(null);
				}
			}
		});
		btnDuplicate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				BatchType element = getBatchTableViewer().getSelectedElement();
				if(null!=element){
					duplicateSelectedBatch(element);
				}
			}
		});
		btnHideArchived.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// The list is rebuilt from scratch: VISIBLE always, ARCHIVED only when the box is
				// unchecked.
				visibilityList.clear();
				visibilityList.add(Visibility.VISIBLE);
				if (!btnHideArchived.getSelection()) {
					visibilityList.add(Visibility.ARCHIVED);
				}
				getBatchTableViewer().refresh();
			}
		});
	}

	protected abstract BatchType showImportDialog();

	/**
	 * The button is enabled only when every selected batch has the same visibility. Example: two
	 * VISIBLE batches show Archive; ARCHIVED plus VISIBLE disables it; all ARCHIVED shows
	 * Unarchive.
	 */
	private void updateArchiveButton() {
		List<BatchType> batches = getBatchTableViewer().getSelection();
		if (batches.isEmpty()) {
			btnArchive.setEnabled(false);
			return;
		}

		Visibility visibility = null;
		for (BatchType b : batches) {
			if (null == visibility) {
				visibility = b.getVisibility();
			} else if (visibility != b.getVisibility()) {
				// Can't modify a mix of visibilities
				visibility = null;
				break;
			}
		}

		// With a mixed selection the previous delegate stays installed, but the button is
		// disabled, so it cannot fire.
		if (null == visibility) {
			btnArchive.setText(Messages.MainWindow_btnArchive_text);
			btnArchive.setEnabled(false);
		} else {
			btnArchive.setEnabled(true);
			switch (visibility) {
			case ARCHIVED:
				btnArchive.setText(Messages.MainWindow_btnUnArchive_text);
				archiveBtnSelectionListener = new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent selectionEvent) {
						performActionOnSelectedBatch(BatchAction.UNARCHIVE);
					}
				};
				break;
			// Covers VISIBLE and any other value, all treated as archivable.
			default:
				btnArchive.setText(Messages.MainWindow_btnArchive_text);
				archiveBtnSelectionListener = new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent selectionEvent) {
						performActionOnSelectedBatch(BatchAction.ARCHIVE);
					}
				};
			}
		}

		// The label may change between archive and unarchive texts, so the parent is laid out
		// again to fit the new width.
		btnArchive.getParent().layout();
		btnArchive.getParent().redraw();
	}

	/**
	 * Empty selection disables removal; a feature flag can enable it for any selection; otherwise
	 * every batch must be a draft or archived. Example: a sent batch that is still visible
	 * disables the button.
	 */
	private void updateRemoveButton() {
		List<BatchType> batches = getBatchTableViewer().getSelection();
		if (batches.isEmpty()) {
			btnRemove.setEnabled(false);
			return;
		}

		if (featureManager.isAlwaysEnableBatchRemove()) {
			btnRemove.setEnabled(true);
			return;
		}

		// Only draft or archived batches can be removed
		for (BatchType b : batches) {
			if ((b.getStatus() != BatchStatus.DRAFT)
					&& (Visibility.ARCHIVED != b.getVisibility())) {
				btnRemove.setEnabled(false);
				return;
			}
		}
		btnRemove.setEnabled(true);
	}

	/**
	 * Returns base plus a space, then the localized imported-on text with today's long-format
	 * date; null or empty base gives only the date text. The result is cut to at most 140
	 * characters.
	 */
	protected String getImportDescription(String base) {
		SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG);
		String desc = "";
		if (base != null && !base.equals("")) {
			desc = base + " ";
		}
		desc += NLS.bind(Messages.MainWindow_importedOn, dateFormat.format(new Date()));
		if (desc.length() > 140) {
			desc = desc.substring(0, 140);
		}
		return desc;
	}

	protected abstract void duplicateSelectedBatch(BatchType element);

	protected void checkSubclass() {
	}

	@Override
	public void refresh() {
		if (getBatchTableViewer() != null && !getBatchTableViewer().isDisposed()) {
			// Clearing the context and evicting the shared cache makes the table reload entities
			// from the database instead of reusing stale instances.
			controller.getEntityManager().clear();
			controller.getEntityManager().getEntityManagerFactory().getCache().evictAll();
			getBatchTableViewer().refresh();
		}
	}

	public Controller getController() {
		return controller;
	}

	public DomainObjectTableViewer<BatchType> getBatchTableViewer() {
		return batchTableViewer;
	}
	public IbanValidator getObaIbanValidator() {
		return obaIbanValidator;
	}

	public BicValidator getObaBicValidator() {
		return obaBicValidator;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * Actions that performActionOnSelectedBatch can apply to every selected batch.
	 */
	private enum BatchAction {
		DELETE, ARCHIVE, UNARCHIVE
	}

	/**
	 * Button fields are assigned during button bar creation and used by addListeners and the state
	 * updaters.
	 */
	private Button btnArchive;
	private Button btnNew;
	private Button btnEdit;
	private Button btnRemove;
	private Button btnImport;
	private Button btnDuplicate;
	private Button btnHideArchived;

	/**
	 * With isCtb true the generic unsupported-format message is bound with the format name;
	 * otherwise a dedicated invalid-import message is shown.
	 */
	protected void showBtl91NotSupported(boolean isCtb) {
		String title, text;

		if (isCtb) {
			title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "BTL91");
			text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "BTL91");
		} else {
			title = Messages.MainWindow_invalidBTL91Import_title;
			text = Messages.MainWindow_invalidBTL91Import_text;
		}

		MessageDialog.openInformation(getShell(), title, text);
	}

	/**
	 * Same unsupported-format message pair as the other show methods, bound with this format's
	 * name.
	 */
	protected void showClieopNotSupported() {
		String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "Clieop03");
		String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "Clieop03");
		MessageDialog.openInformation(getShell(), title, text);
	}

	protected void showDTANotSupported() {
		String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "DTA");
		String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "DTA");
		MessageDialog.openInformation(getShell(), title, text);
	}

	protected void showSepaXmlNotSupported() {
		String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "SEPA XML");
		String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "SEPA XML");
		MessageDialog.openInformation(getShell(), title, text);
	}

	/**
	 * Finds the element that loses the most when its amount is truncated to the currency's default
	 * fraction digits. Example: with two default digits, 10.257 becomes 10.25, a difference of
	 * 0.007.
	 */
	protected void verifyAndShowRoundingInfo(BatchType batch) {
		BatchElement<?> txMaxRound = null;
		BigDecimal maxRoundDiff = BigDecimal.ZERO;
		for (BatchElement<?> tx : batch.getEntries()) {
			BigDecimal amount = tx.getInstdAmt();
			Currency currency = tx.getInstdAmt_Ccy();

			if (null == amount || null == currency)
				continue;
			// RoundingMode.DOWN truncates toward zero, so for a negative amount the difference is
			// negative and never counts as the maximum.
			BigDecimal roundedAmount = amount.setScale(currency.getDefaultFractionDigits(), RoundingMode.DOWN);
			BigDecimal diff = amount.subtract(roundedAmount);
			// The comparison is strictly greater, so among equal differences the first element
			// found is reported.
			if (BigDecimal.ZERO.compareTo(diff) != 0 && diff.compareTo(maxRoundDiff) > 0) {
				maxRoundDiff = diff;
				txMaxRound = tx;
			}
		}

		if (null != txMaxRound) {
			final BatchElement<?> txMaxRoundToDisplay = txMaxRound;
			NumberFormat format = NumberFormat.getInstance();
			// At least the currency's digits, and at most the amount's own scale, so the full
			// unrounded value is displayed.
			format.setMinimumFractionDigits(txMaxRound.getInstdAmt_Ccy().getDefaultFractionDigits());
			format.setMaximumFractionDigits(txMaxRoundToDisplay.getInstdAmt().scale());
			// syncExec runs the dialog on the UI thread, so the method may be called from a
			// background thread.
			getDisplay().syncExec(() -> MessageDialog.openInformation(getShell(),
					Messages.MainWindow_importRoundingDetected_title,
					NLS.bind(Messages.MainWindow_importRoundingDetected_text,
							new Object[] {
									format.format(txMaxRoundToDisplay.getInstdAmt()),
									format.format(txMaxRoundToDisplay.getInstdAmtRounded()),
									txMaxRoundToDisplay.getInstdAmt_Ccy().toString() }))

			);

		}
	}
}
