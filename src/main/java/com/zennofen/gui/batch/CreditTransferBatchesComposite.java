/*
 * Lists credit transfer batches and imports files of many formats into them, and it can also
 * duplicate batches and react to event bus messages. The import dialog yields a file, a file type
 * and a profile. The matching importer is built only where the feature manager allows that format.
 * Then importWorkerCti runs inside a cancellable progress dialog: it parses, builds or fills a
 * batch, caps its size, assigns IDs and merges it through the batch DAO. A database duplicate-ID
 * failure can make the user retry the whole import with fresh IDs.
 */
package com.zennofen.gui.batch;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.btl91.Btl91Batch;
import com.zennofen.btl91.Btl91Parser;
import com.zennofen.cbi.CBIBONParser;
import com.zennofen.ciri.CiriFBF128Parser;
import com.zennofen.ciri.CiriFBF128ToCreditTransferBatch;
import com.zennofen.ciri.CiriVME128Parser;
import com.zennofen.clieop.ClieopParser;
import com.zennofen.clieop.ClieopToCreditTransferBatch;
import com.zennofen.controller.Controller;
import com.zennofen.dao.CreditTransferBatchDao;
import com.zennofen.dao.CreditTransferInitiationDao;
import com.zennofen.dao.CreditTransferInitiationImportProfileDao;
import com.zennofen.domain.CountryCode;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.CreditTransferInitiationImportProfile;
import com.zennofen.dta.DTAParser;
import com.zennofen.dta.DTAToCreditTransferBatch;
import com.zennofen.dta_ch.DTACHParser;
import com.zennofen.gui.Messages;
import com.zennofen.gui.TransactionImportProfileDialog;
import com.zennofen.gui.events.CreditTransferBatchOpenRequestEvent;
import com.zennofen.gui.events.CreditTransferBatchesChangedEvent;
import com.zennofen.importer.BatchImporter;
import com.zennofen.importer.CloseableParser;
import com.zennofen.importer.CreditTransferImportUtils;
import com.zennofen.importer.CsvImporter;
import com.zennofen.importer.ExcelImporter;
import com.zennofen.importer.NullBatchImporter;
import com.zennofen.license.FeatureManager;
import com.zennofen.sepa.pain_001_001_03.SepaCtiImporter;
import com.zennofen.service.CreditTransferBatchService;
import com.zennofen.validation.CreditTransferInitiationValidator;
import com.zennofen.validation.Validator;

import iso.std.iso._20022.tech.xsd.pain_001_001.Document;

import jakarta.persistence.RollbackException;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLDataException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CreditTransferBatchesComposite extends AbstractBatchesComposite<CreditTransferBatch, CreditTransferInitiation> {

	private static final Logger log = LoggerFactory.getLogger(CreditTransferBatchesComposite.class);

	private final CreditTransferBatchService creditTransferBatchService;

	/**
	 * Built once in the constructor from the feature manager's settings and handed out unchanged
	 * by getValidator.
	 */
	private Validator<? extends CreditTransferInitiation> validator;

	@AssistedInject
	private CreditTransferBatchesComposite(
			Controller controller,
			CreditTransferBatchDao creditTransferBatchDao,
			CreditTransferInitiationDao elementDao,
			CreditTransferInitiationImportProfileDao creditTransferInitiationImportProfileDao,
			CreditTransferBatchService creditTransferBatchService,
			EventBus eventBus,
			FeatureManager featureManager,
			@Assisted Composite parent,
			@Assisted int style) {
		super(controller, creditTransferBatchDao, elementDao, creditTransferBatchService, eventBus, featureManager,
				CreditTransferBatch.class, CreditTransferInitiation.class, parent, style);
		// init runs before this class's own fields below are assigned, so anything it triggers
		// here must not rely on the service or the validator.
		super.init();
		this.creditTransferBatchService = creditTransferBatchService;
		// The allowed currencies and category purpose codes are copied into new HashSets before
		// being given to the validator.
		this.validator = new CreditTransferInitiationValidator(controller.getOwnBankAccountDao(),
				controller.getPeerBankAccountDao(),
				this.getObaIbanValidator(),
				this.getObaBicValidator(), controller.getInjector().getInstance(FeatureManager.class).getCreditTransferCdtrIbanValidator(),
				new HashSet<>(controller.getInjector().getInstance(FeatureManager.class).getAllowedCurrencies()),
				new HashSet<>(controller.getInjector().getInstance(FeatureManager.class).getAllowedCategoryPurposeCodes()),
				controller.getInjector().getInstance(FeatureManager.class).isUniqueId(),
				controller.getInjector().getInstance(FeatureManager.class).isAllowBankAccountOnly());
	}

	@Override
	protected void duplicateSelectedBatch(CreditTransferBatch selectedBatch) {
		try {
			// The finally block refreshes the table whether the clone succeeded or failed.
			this.creditTransferBatchService.cloneBatch(selectedBatch);
		} catch (Exception e) {
			log.error("Cannot duplicate batch.", e);
			MessageDialog.openError(this.getShell(), Messages.MainWindow_cannotDuplicateBatch_text,
					Messages.MainWindow_cannotDuplicateBatch_text);
		} finally {
			this.getBatchTableViewer().refresh();
		}
	}

	/**
	 * Runs on the progress dialog's worker thread and returns the merged batch. A user cancel
	 * interrupts this thread, so InterruptedException can come from thread.join or from any
	 * interruptible call inside the importer.
	 */
	private CreditTransferBatch importWorkerCti(final BatchImporter<CreditTransferBatch, CreditTransferInitiation> importer,
			final IProgressMonitor monitor, boolean clearIds, boolean clearDebtorInfo) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			IntrospectionException, IOException, InterruptedException {
		final AtomicBoolean stopMon = new AtomicBoolean(false);
		final Thread parentThread = Thread.currentThread();
		// Polls the monitor once a second; on cancel it interrupts the importing thread and ends,
		// otherwise it loops until stopMon is set, so stopping it can take up to a second.
		final Runnable monitorThread = () -> {
			try {
				do {
					Thread.sleep(1000);
					if (monitor.isCanceled()) {
						// interrupt the importing thread so that the import stops on cancel
						parentThread.interrupt();
						return;
					}
				} while (!stopMon.get());
			} catch (InterruptedException e) {
				// the monitor thread simply ends
			}
		};

		try {
			final Thread thread = new Thread(monitorThread); // start the monitor thread
			thread.setName("ImportMonitor");
			thread.start();
			Collection<CreditTransferInitiation> beans = null;
			CreditTransferBatch batch = null;
			monitor.subTask(Messages.MainWindow_readFile);
			importer.parse();
			monitor.subTask(Messages.MainWindow_convert);
			beans = importer.getBeans();
			batch = importer.getBatch();

			// When the importer supplies no batch of its own, a fresh one is created and every
			// parsed bean is added to it in order.
			if (batch == null) {
				monitor.subTask(Messages.MainWindow_addToBatch);
				batch = getController().getCreditTransferBatchDao().newInstance();
				for (CreditTransferInitiation cti : beans) {
					batch.addCreditTransferInitiation(cti);
				}
			}

			this.getController().getCreditTransferBatchDao().generateBatchMsgId(batch);

			final String desc = getImportDescription(batch.getDescription());
			batch.setDescription(desc);

			final int batchLimit = getController().getFeatureManager().getBatchLimit();
			// Example: with a limit of 100 and 130 entries, subList(100, 130) selects the last 30,
			// which are detached from the batch. The entries are copied into an ArrayList first so
			// removal does not change the list being iterated.
			if (batch.getEntries().size() > batchLimit) {
				List<CreditTransferInitiation> toRemove = new ArrayList<>(batch.getEntries());
				toRemove = toRemove.subList(batchLimit, toRemove.size());
				for (CreditTransferInitiation cti : toRemove) {
					batch.getEntries().remove(cti);
					cti.setBatch(null);
				}
				// This thread is not the UI thread, so the dialog must be opened through syncExec,
				// which blocks until the user closes it.
				getDisplay().syncExec(() -> MessageDialog.openInformation(getShell(), Messages.MainWindow_limitReached_title,
						NLS.bind(Messages.MainWindow_limitReached_text, this.getController().getFeatureManager().getProductName(), batchLimit)));
			}

			this.verifyAndShowRoundingInfo(batch);

			// Set only on a retry after a duplicate-ID database failure: the message ID is nulled
			// so a new one is generated.
			if (clearIds) { // we need to import with new IDs
				batch.setMsgId(null);
				this.getController().getCreditTransferBatchDao().generateBatchMsgId(batch);
			}

			final Set<CountryCode> allowedCountries = new HashSet<>(this.getController().getFeatureManager()
					.getAllowedCountryCodes());

			for (CreditTransferInitiation cti : batch.getEntries()) {
				// Nulling the end-to-end ID first lets createEndToEndId below produce a new one on
				// a retry.
				if (clearIds) { // null all IDs
					cti.setEndToEndId(null);
				}
				cti.createEndToEndId();
				if (clearDebtorInfo) { // null debtor info
					cti.clearDebtorInformation();
				}
				// Fills in the creditor bank country, using the feature manager's allowed country
				// codes.
				CreditTransferImportUtils.fillInCreditorBankCountry(cti, allowedCountries);
			}

			// The monitor is stopped before the database write, so a cancel during the merge no
			// longer interrupts the import; join waits up to about one polling interval.
			stopMon.set(true); // kill the monitor
			thread.join(); // wait for the monitor to finish

			monitor.subTask(Messages.MainWindow_writeToDatabase);
			batch = getController().getCreditTransferBatchDao().merge(batch);

			// BTL91 imports that met currencies outside the allowed set are still saved, and the
			// user is warned afterwards.
			if ((importer instanceof Btl91Batch) && ((Btl91Batch) importer).getContainsUnsupportedCurr()) {
				getDisplay().syncExec(() -> MessageDialog.openWarning(getShell(), Messages.MainWindow_unsupportedCurrenciesFound_title,
						Messages.MainWindow_unsupportedCurrenciesFound_text));
			}

			return batch;
		} finally {
			// Repeated here so the monitor thread also ends when parsing or conversion throws.
			stopMon.set(true); // kill the monitor with no mercy
		}
	}

	@Override
	protected String getHeaderLabel() {
		return Messages.ShortcutPanel_linkCreditTransfer_text;
	}

	@Override
	protected Validator<? extends CreditTransferInitiation> getValidator() {
		return this.validator;
	}

	@Override
	protected CreditTransferBatch showImportDialog() {
		TransactionImportProfileDialog<CreditTransferInitiationImportProfile> dlg = new TransactionImportProfileDialog<>(
				this.getShell(), null, this.getController().getCreditTransferInitiationImportProfileDao().getAll(),
				CreditTransferInitiationImportProfile.class, CreditTransferInitiation.class, this.getController());
		// Holds the result because the lambda given to dialog.run cannot assign a local variable.
		// It stays null on cancel, failure or a rejected format.
		AtomicReference<CreditTransferBatch> batch = new AtomicReference<>(null);

		if (dlg.open() == Window.OK) {
			// Set only for the DTA, Clieop, Excel and CIRI types, and closed in the finally block
			// below.
			CloseableParser parser = null;

			try {
				final File file = dlg.getFile();
				BatchImporter<CreditTransferBatch, CreditTransferInitiation> importer = null;

				switch (dlg.getFileType()) {
					// Any type without its own case is read as CSV through the chosen profile,
					// wrapped in NullBatchImporter.
					default:
						importer = new NullBatchImporter<>(new CsvImporter<>(file, dlg.getImportProfile(), CreditTransferInitiation.class));
						break;

					case DTA:
						if (this.getController().getFeatureManager().canImportDTA()) {
							DTAToCreditTransferBatch dtaHandler = getController().getInjector().getInstance(DTAToCreditTransferBatch.class);
							DTAParser dtaParser = new DTAParser(file, dtaHandler);
							parser = dtaParser;
							importer = dtaHandler;
							dtaHandler.setParser(dtaParser);
						} else {
							this.showDTANotSupported();
							return null;
						}
						break;

					case CLIEOP:
						if (this.getController().getFeatureManager().canImportClieop()) {
							ClieopToCreditTransferBatch clieopHandler = new ClieopToCreditTransferBatch();
							importer = clieopHandler;
							ClieopParser clieopParser = new ClieopParser(file, clieopHandler);
							parser = clieopParser;
							clieopHandler.setParser(clieopParser);
						} else {
							this.showClieopNotSupported();
							return null;
						}
						break;

					case EXCEL:
						final ExcelImporter<CreditTransferInitiation> excelImporter = new ExcelImporter<>(file,
								dlg.getImportProfile(), dlg.getSheetName(), CreditTransferInitiation.class);
						parser = excelImporter;
						importer = new NullBatchImporter<>(excelImporter);
						break;

					case ISO20022:
						// Tries the pain.001.001.03 schema first and falls back to
						// pain.001.001.09. If neither has a customer credit transfer initiation,
						// importer stays null.
						if (this.getController().getFeatureManager().canImportClieop()) { // currently using the same license as for clieop
							SepaCtiImporter sepaImporter = new SepaCtiImporter();
							JAXBElement<Document> rootElement = sepaImporter.fromFile(file);
							final Document document = rootElement.getValue();
							if (document.getCstmrCdtTrfInitn() != null) {
								importer = sepaImporter;
							}
							if (null == importer) {
								final com.zennofen.sepa.pain_001_001_09.SepaCtiImporter sepaImporter09 = new com.zennofen.sepa.pain_001_001_09.SepaCtiImporter();
								final JAXBElement<iso.std.iso._20022.tech.xsd.pain_001_001_09.Document> rootElement09 = sepaImporter09
										.fromFile(file);
								final iso.std.iso._20022.tech.xsd.pain_001_001_09.Document document09 = rootElement09.getValue();
								if (document09.getCstmrCdtTrfInitn() != null) {
									importer = sepaImporter09;
								}
							}
						} else {
							this.showSepaXmlNotSupported();
							return null;
						}
						break;

					case BTL91:
						if (this.getController().getFeatureManager().canImportBtl91()) {
							final Btl91Parser btl91Parser = new Btl91Parser();
							// The file is read as US-ASCII and parsed here on the UI thread,
							// before the progress dialog opens, so an IOException reaches the
							// outer handleDefault.
							Btl91Batch btlBatch = btl91Parser.parse(Files.readLines(file, StandardCharsets.US_ASCII));
							btlBatch.setAllowedCurrencies(getController().getInjector().getInstance(FeatureManager.class).getAllowedCurrencies());
							importer = btlBatch;
						} else {
							this.showBtl91NotSupported(true);
							return null;
						}
						break;

					case CIRI_FBF_128:
						if (this.getController().getFeatureManager().canImportCiri()) {
							CiriFBF128ToCreditTransferBatch handler = getController().getInjector()
									.getInstance(CiriFBF128ToCreditTransferBatch.class);
							final CiriFBF128Parser fbfParser = new CiriFBF128Parser(file);
							parser = fbfParser;
							handler.setParser(fbfParser);
							importer = handler;
						} else {
							this.showCiriFBFNotSupported();
							return null;
						}
						break;

					// Uses the same FBF handler as CIRI_FBF_128, only with the VME parser.
					case CIRI_VME_128:
						if (this.getController().getFeatureManager().canImportCiri()) {
							CiriFBF128ToCreditTransferBatch handler = getController().getInjector()
									.getInstance(CiriFBF128ToCreditTransferBatch.class);
							final CiriVME128Parser vmeParser = new CiriVME128Parser(file);
							parser = vmeParser;
							handler.setParser(vmeParser);
							importer = handler;
						} else {
							this.showCiriVMENotSupported();
							return null;
						}
						break;

					case DTA_CH:
						if (this.getController().getFeatureManager().canImportDTACH()) {
							importer = new DTACHParser(file);
						} else {
							this.showDTACHNotSupported();
							return null;
						}
						break;

					case CBI_BON:
						if (this.getController().getFeatureManager().canImportCBI()) {
							importer = new CBIBONParser(file);
						} else {
							this.showCBIBONNotSupported();
							return null;
						}
						break;

					// CBI_RID and CIRI_DOM80_128 are not accepted here and are reported as an
					// incorrect format.
					case CBI_RID:
						MessageDialog.openError(this.getShell(), Messages.MainWindow_incorrectFormat_title,
								Messages.MainWindow_incorrectFormat_text);
						return null;

					case CIRI_DOM80_128:
						MessageDialog.openError(this.getShell(), Messages.MainWindow_incorrectFormat_title,
								Messages.MainWindow_incorrectFormat_text);
						return null;
				}
				// Copied because the lambda below can capture only effectively final variables.
				final BatchImporter<CreditTransferBatch, CreditTransferInitiation> batchImporter = importer; // effectively final
				final Display display = this.getShell().getDisplay();

				// run the import in a threaded progress monitor dialog
				final ProgressMonitorDialog dialog = new ProgressMonitorDialog(this.getShell());
				// Forked and cancelable: the runnable runs off the UI thread, so every dialog
				// inside it goes through display.syncExec.
				dialog.run(true, true, monitor -> {
					monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);

					boolean clearIds = false;

					// Repeats only while clearIds is true, which happens only when the user agrees
					// to retry after duplicate IDs.
					do {
						try {
							batch.set(
									importWorkerCti(batchImporter, monitor, clearIds, !dlg.importObaInfo()));
							clearIds = false;
						} catch (InterruptedException e) {
							// means the monitor has been canceled by the user
							clearIds = false;
							log.info(String.format("Import of file %s (credit transfer) has been canceled", file.toString()));
						} catch (Exception e) {
							AtomicBoolean tmpRetry = new AtomicBoolean(false);
							clearIds = false; // retried only when asked again, as in the direct debit view
							Throwable cause = e.getCause();
							Throwable innerCause = null != cause ? cause.getCause() : null;

							// A rollback whose cause's cause is an integrity constraint violation
							// means duplicate IDs. If the user answers yes, clearIds becomes true
							// and the loop imports again with new IDs.
							if (e instanceof RollbackException
									&& innerCause instanceof SQLIntegrityConstraintViolationException) {
								display.syncExec(new Runnable() {
									@Override
									public void run() {
										tmpRetry.set(MessageDialog.openQuestion(CreditTransferBatchesComposite.this.getShell(),
												Messages.MainWindow_importDuplicateIdsFound_title, Messages.MainWindow_importDuplicateIdsFound_text));
									}
								});

								clearIds = tmpRetry.get();
							} else if (e instanceof RollbackException
									&& innerCause instanceof SQLDataException) {
								// A rollback caused by an SQL data error means some transaction
								// values are invalid; nothing is retried.
								log.error("File " + file.toString() + " cannot be imported.", e);
								display.syncExec(() -> MessageDialog.openError(this.getShell(),
										Messages.MainWindow_incorrectTransactions_title,
										Messages.MainWindow_incorrectTransactions_text));
							} else {
								log.error("File " + file.toString() + " cannot be imported.", e);
								display.syncExec(() -> MessageDialog.openError(this.getShell(),
										Messages.MainWindow_incorrectFormat_title,
										Messages.MainWindow_incorrectFormat_text));
							}
						}
					} while (clearIds);
				});

			} catch (InvocationTargetException e) {
				// dialog.run wraps anything its runnable throws in InvocationTargetException.
				this.getController().getErrorMessageHandler().handleInvocationTargetException(e);
			} catch (IOException | InvalidFormatException | InterruptedException | IllegalArgumentException e) {
				this.getController().getErrorMessageHandler().handleDefault(e);
			} catch (JAXBException e) {
				MessageDialog.openError(this.getShell(), Messages.MainWindow_invalidXML_title,
						Messages.MainWindow_invalidXML_text);
			} catch (NullPointerException | ParseException e) {
				this.getController().getErrorMessageHandler().handleImportException(e);
			} catch (RollbackException e) {
				this.getController().getErrorMessageHandler().handleRollbackException(e);
			} finally {
				// Closed after success, failure or cancel; a failure to close is ignored.
				if (parser != null) {
					try {
						parser.close();
					} catch (IOException e) {
						/* nothing we could do here */
					}
				}
			}
			// Reached after every import attempt that the user confirmed in the dialog.
			this.getBatchTableViewer().refresh();
		}

		// Null when the dialog was cancelled, the format was rejected, or the import failed or was
		// cancelled.
		return batch.get();
	}

	/**
	 * The show...NotSupported helpers insert the format name into both the title and the text of
	 * an information dialog.
	 */
	private void showCBIBONNotSupported() {
		final String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "CBI-BON");
		final String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "CBI-BON");
		MessageDialog.openInformation(this.getShell(), title, text);
	}

	private void showDTACHNotSupported() {
		final String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "DTA-CH");
		final String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "DTA-CH");
		MessageDialog.openInformation(this.getShell(), title, text);
	}

	private void showCiriFBFNotSupported() {
		final String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "CIRI-FBF");
		final String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "CIRI-FBF");
		MessageDialog.openInformation(this.getShell(), title, text);
	}

	private void showCiriVMENotSupported() {
		final String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "CIRI-VME");
		final String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "CIRI-VME");
		MessageDialog.openInformation(this.getShell(), title, text);
	}

	/**
	 * The event bus may call this off the UI thread; syncExec makes the poster wait until the
	 * refresh has finished.
	 */
	@Subscribe
	public void handleRefreshEvent(CreditTransferBatchesChangedEvent event) {
		this.getDisplay().syncExec(() -> {
			refresh();
		});
	}

	@Subscribe
	public void handleCreditTransferBatchOpenRequestEvent(CreditTransferBatchOpenRequestEvent event) {
		this.getDisplay().syncExec(() -> {
			// Opens the batch carried by the event in the batch editor.
			editBatch(event.batch);
		});
	}

}
