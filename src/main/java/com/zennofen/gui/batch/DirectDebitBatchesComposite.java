/*
 * Shows the list of direct-debit batches and adds duplicating, validating and importing them from
 * bank files, CSV or Excel. showImportDialog opens a profile dialog, builds an importer for the
 * chosen file type, or stops when the license lacks that format, then runs importWorkerDdi inside
 * a cancellable progress dialog. The worker parses the file, builds or takes the batch, caps it at
 * the license limit, assigns ids and merges it into the database. A watcher thread turns a cancel
 * into an interrupt of that worker. A duplicate-id database failure lets the user retry with fresh
 * ids, and event-bus messages refresh the list or open a batch on the UI thread.
 */
package com.zennofen.gui.batch;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.cbi.CBIRIDParser;
import com.zennofen.ciri.CiriDOM128Parser;
import com.zennofen.ciri.CiriDomFileToDirectDebitBatch;
import com.zennofen.clieop.ClieopParser;
import com.zennofen.clieop.ClieopToDirectDebitBatch;
import com.zennofen.controller.Controller;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.BatchDao;
import com.zennofen.dao.BatchElementDao;
import com.zennofen.dao.DirectDebitBatchDao;
import com.zennofen.dao.DirectDebitInitiationDao;
import com.zennofen.dao.DirectDebitInitiationImportProfileDao;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitInitiationImportProfile;
import com.zennofen.dta.DTAParser;
import com.zennofen.dta.DTAToDirectDebitBatch;
import com.zennofen.gui.Messages;
import com.zennofen.gui.TransactionImportProfileDialog;
import com.zennofen.gui.events.DirectDebitBatchOpenRequestEvent;
import com.zennofen.gui.events.DirectDebitBatchesChangedEvent;
import com.zennofen.importer.BatchImporter;
import com.zennofen.importer.CloseableParser;
import com.zennofen.importer.CsvImporter;
import com.zennofen.importer.ExcelImporter;
import com.zennofen.importer.NullBatchImporter;
import com.zennofen.license.FeatureManager;
import com.zennofen.sepa.pain_008_001_02.SepaDdiImporter;
import com.zennofen.service.DirectDebitBatchService;
import com.zennofen.service.IbanBicConverter;
import com.zennofen.service.IbanBicConverterImpl;
import com.zennofen.validation.DirectDebitInitiationValidator;
import com.zennofen.validation.MandateIdSeqTpValidator;
import com.zennofen.validation.Validator;

import iso.std.iso._20022.tech.xsd.pain_008_001.Document;

import jakarta.persistence.RollbackException;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLDataException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirectDebitBatchesComposite extends AbstractBatchesComposite<DirectDebitBatch,DirectDebitInitiation> {

	private static final Logger log = LoggerFactory.getLogger(DirectDebitBatchesComposite.class);
	private final DirectDebitInitiationImportProfileDao directDebitInitiationImportProfileDao;
	private final DirectDebitBatchService directDebitBatchService;
	/**
	 * Built once in the constructor, so the COR1 and unique-id flags passed to it are the values
	 * read at that moment.
	 */
	private Validator<? extends DirectDebitInitiation> validator;

	/**
	 * Private and assisted: callers obtain instances through the factory, which supplies parent
	 * and style while the injector fills the other parameters.
	 */
	@AssistedInject
	private DirectDebitBatchesComposite(Controller controller,
	        DirectDebitBatchDao directDebitBatchDao,
			DirectDebitInitiationDao elementDao,
			DirectDebitInitiationImportProfileDao directDebitInitiationImportProfileDao,
			DirectDebitBatchService directDebitBatchService,
			EventBus eventBus,
			FeatureManager featureManager,
			@Assisted Composite parent, @Assisted int style
			) {
		super(controller, directDebitBatchDao, elementDao, directDebitBatchService, eventBus, featureManager, DirectDebitBatch.class, DirectDebitInitiation.class,  parent, style);
		// Runs before the fields below are assigned, so anything it reaches through overridden
		// methods would still see them as null.
		super.init();
		this.directDebitInitiationImportProfileDao = directDebitInitiationImportProfileDao;
		this.directDebitBatchService = directDebitBatchService;
		this.validator = new DirectDebitInitiationValidator(
				getController().getOwnBankAccountDao(),
				getController().getPeerBankAccountDao(),
				elementDao,
				getObaIbanValidator(),
				getObaBicValidator(),
				getController().getInjector().getInstance(MandateIdSeqTpValidator.class),
				getController().getInjector().getInstance(IbanBicConverterImpl.class),
				getController().getInjector().getInstance(FeatureManager.class).getAllowedMandateTypes(),
				getController().getInjector().getInstance(ApplicationSettingsDao.class).getApplicationSettings().isAlwaysAllowCOR1(),
				getController().getInjector().getInstance(FeatureManager.class).isUniqueId()
			);
	}


	/**
	 * A failed clone is logged and reported, and the finally block refreshes the table in both the
	 * success and the failure case.
	 */
	@Override
	protected void duplicateSelectedBatch(DirectDebitBatch batch) {
		try {
			directDebitBatchService.cloneBatch(batch);
		} catch (final Exception e) {
			log.error("Cannot duplicate batch.", e); //$NON-NLS-1$
			MessageDialog.openError(getShell(),Messages.MainWindow_cannotDuplicateBatch_text, Messages.MainWindow_cannotDuplicateBatch_text);
			return;
		} finally {
			getBatchTableViewer().refresh();
		}
	}

	/**
	 * Called on the progress dialog's worker thread, with clearIds set only on a retry after
	 * duplicate ids. It parses the file, fills a batch, trims it to the license limit, assigns
	 * message and end-to-end ids and returns the merged, persisted instance; InterruptedException
	 * signals a user cancel.
	 */
	private DirectDebitBatch importWorkerDdi(final BatchImporter<DirectDebitBatch, DirectDebitInitiation> importer, IProgressMonitor monitor, boolean clearIds, boolean clearCdInfo) throws InstantiationException,
	IllegalAccessException, IllegalArgumentException,
	InvocationTargetException, NoSuchMethodException,
	IntrospectionException, IOException, InterruptedException {
		// Shared with the watcher thread; setting it ends the watcher at its next one-second poll.
		final AtomicBoolean stopMon = new AtomicBoolean(false);
		final Thread parentThread = Thread.currentThread();
		// The import itself never polls the monitor, so this watcher checks it each second and
		// interrupts the importing thread, which lets interrupt-aware code in the import stop with
		// InterruptedException.
		final Runnable monitorThread = () -> {
			try {
				while (true) {
					Thread.sleep(1000);
					if (monitor.isCanceled()) {
						parentThread.interrupt();
						break;
					}
					if (stopMon.get()) { //end loop when import is done
						break;
					}
				}
			} catch (final InterruptedException e) {/* do nothing */}
		};
		try {
			final Thread thread = new Thread(monitorThread);
			thread.setName("ImportMonitor");
			thread.start();

			monitor.subTask(Messages.MainWindow_readFile);
			importer.parse();
			monitor.subTask(Messages.MainWindow_convert);
			final Collection<DirectDebitInitiation> beans = importer.getBeans();

			DirectDebitBatch batch = importer.getBatch();
			// Importers without a batch header return null here, so a fresh batch is created and
			// filled with the parsed entries.
			if (batch == null) {
				monitor.subTask(Messages.MainWindow_addToBatch);
				batch = getController().getDirectDebitBatchDao().newInstance();
				for (final DirectDebitInitiation ddi : beans) {
					batch.addDirectDebitInitiation(ddi);
				}
			}

			getController().getDirectDebitBatchDao().generateBatchMsgId(batch);

			final String desc = getImportDescription(batch.getDescription());
			batch.setDescription(desc);

			final int batchLimit = getController().getFeatureManager().getBatchLimit();
			// Example: with a limit of 100 and 130 entries, the copy's subList(100, 130) gives the
			// last 30, which are removed and detached from the batch; iterating a copy keeps the
			// loop off the list being changed.
			if (batch.getEntries().size() > batchLimit) {
				List<DirectDebitInitiation> toRemove = new ArrayList<>(batch.getEntries());
				toRemove = toRemove.subList(batchLimit, toRemove.size());
				for (final DirectDebitInitiation ddi : toRemove) {
					batch.getEntries().remove(ddi);
					ddi.setBatch(null);
				}
				// syncExec because this runs off the UI thread; the import waits until the user
				// closes the notice.
				getDisplay().syncExec(() -> {
					MessageDialog.openInformation(getShell(),Messages.MainWindow_limitReached_title, NLS.bind(Messages.MainWindow_limitReached_text,getController().getFeatureManager().getProductName(), batchLimit));
				});
			}

			verifyAndShowRoundingInfo(batch);

			// Retry path: the old message id is dropped and regenerated so it no longer clashes
			// with the stored one.
			if (clearIds) {
				batch.setMsgId(null);
				getController().getDirectDebitBatchDao().generateBatchMsgId(batch);
			}
			for (final DirectDebitInitiation ddi : batch.getEntries()) {
				if (clearIds) {
					ddi.setEndToEndId(null);
				}
				// Every entry gets createEndToEndId; on a retry its previous id was cleared just
				// before.
				ddi.createEndToEndId();
				if (clearCdInfo) {
					ddi.clearCreditorInformation();
				}
			}

			// The watcher is stopped and joined before the database write, so a cancel can no
			// longer interrupt the merge; join may wait up to one poll interval.
			stopMon.set(true);
			thread.join();
			monitor.subTask(Messages.MainWindow_writeToDatabase);
			batch = getController().getDirectDebitBatchDao().merge(batch);
			monitor.subTask(Messages.MainWindow_done);
			return batch;
		} finally {
			// Covers the exception path, where there is no join; the watcher exits on its next
			// poll.
			stopMon.set(true); //abort monitor thread if import ends with exception
		}
	}


	@Override
	protected String getHeaderLabel() {
		return Messages.ShortcutPanel_linkDirectDebit_text;
	}


	@Override
	protected Validator<? extends DirectDebitInitiation> getValidator() {
		return validator;
	}


	/**
	 * Returns the imported batch, or null when the dialog is cancelled, the format is unsupported
	 * or rejected, or the import fails or is cancelled.
	 */
	@Override
	protected DirectDebitBatch showImportDialog() {
		final TransactionImportProfileDialog<DirectDebitInitiationImportProfile> dlg = new TransactionImportProfileDialog<>(
				getShell(), null,
				directDebitInitiationImportProfileDao.getAll(),
				DirectDebitInitiationImportProfile.class, DirectDebitInitiation.class, getController());
		// Lets the worker-thread lambda hand the result back to this method.
		final AtomicReference<DirectDebitBatch> batch = new AtomicReference<>(null);
		BatchImporter<DirectDebitBatch, DirectDebitInitiation> importer = null;
		if (dlg.open() == Dialog.OK) {
			// Assigned by the Clieop, DTA, CIRI-DOM and Excel cases and closed in the finally
			// block whether the import succeeds or fails.
			CloseableParser parser = null;
			try {
				final File file = dlg.getFile();
				switch(dlg.getFileType()) {
				case CLIEOP:
					// Each licensed format is checked against the feature manager first; an
					// unlicensed one shows a notice and returns null without reading the file.
					if (!getController().getFeatureManager().canImportClieop()) {
						showClieopNotSupported();
						return null;
					}
					final ClieopToDirectDebitBatch handler = new ClieopToDirectDebitBatch();
					parser = new ClieopParser(file, handler);
					handler.setParser(parser);
					importer = handler;
					break;
				case DTA:
					if (!getController().getFeatureManager().canImportDTA()) {
						showDTANotSupported();
						return null;
					}
					final DTAToDirectDebitBatch handlerDTA = getController().getInjector().getInstance(DTAToDirectDebitBatch.class);
					parser = new DTAParser(file, handlerDTA);
					handlerDTA.setParser(parser);
					importer =  handlerDTA;
					break;
				case CIRI_DOM80_128:
					if (!getController().getFeatureManager().canImportCiri()) {
						showCiriDOM80NotSupported();
						return null;
					}
					final CiriDomFileToDirectDebitBatch handlerCiriDom = getController().getInjector().getInstance(CiriDomFileToDirectDebitBatch.class);
					final CiriDOM128Parser p = new CiriDOM128Parser(file);
					parser = p;
					handlerCiriDom.setParser(p);
					importer =  handlerCiriDom;
					break;
				// Recognised formats that are rejected here as not being direct-debit files.
				case CIRI_FBF_128:
				case CIRI_VME_128:
					MessageDialog.openError(getShell(),Messages.MainWindow_incorrectFormat_title, Messages.MainWindow_incorrectFormat_text);
					return null;
				case CBI_RID:
					if (!getController().getFeatureManager().canImportCBI()) {
						showCBIRIDNotSupported();
						return null;
					}
					importer =  new CBIRIDParser(file);
					break;
				case CBI_BON:
					MessageDialog.openError(getShell(),Messages.MainWindow_incorrectFormat_title, Messages.MainWindow_incorrectFormat_text);
					return null;
				case EXCEL:
					@SuppressWarnings("resource")
					final ExcelImporter<DirectDebitInitiation> excelImporter = new ExcelImporter<>(file, dlg.getImportProfile(), dlg.getSheetName(), DirectDebitInitiation.class);
					parser = excelImporter;
					importer =  new NullBatchImporter<>(excelImporter);
					break;
				case BTL91:
					showBtl91NotSupported(false);
					return null;
				// Reads the file as pain.008.001.02 first and falls back to pain.008.001.08 when
				// that parse has no customer direct-debit initiation. If neither has one, importer
				// stays null, the worker's call to parse fails, and the user sees the
				// incorrect-format dialog.
				case ISO20022:
					if (!getController().getFeatureManager().canImportClieop()) {
						showSepaXmlNotSupported();
						return null;
					}
					final SepaDdiImporter sepaImporter = new SepaDdiImporter();
					JAXBElement<Document> rootElement = sepaImporter.fromFile(file);
					if (rootElement.getValue().getCstmrDrctDbtInitn() != null) {
						importer =  sepaImporter;
					}
					if (null == importer) {
						final com.zennofen.sepa.pain_008_001_08.SepaDdiImporter sepaImporter08 = new com.zennofen.sepa.pain_008_001_08.SepaDdiImporter();
						JAXBElement<iso.std.iso._20022.tech.xsd.pain_008_001_08.Document> rootElement08 = sepaImporter08.fromFile(file);
						if (rootElement08.getValue().getCstmrDrctDbtInitn() != null) {
							importer =  sepaImporter08;
						}
					}
					break;
				// Any other file type is read as CSV using the chosen import profile.
				default:
					@SuppressWarnings("resource")
					final CsvImporter<DirectDebitInitiation> csvImporter = new CsvImporter<>(file, dlg.getImportProfile(), DirectDebitInitiation.class);
					importer =  new NullBatchImporter<>(csvImporter);
					break;
				}
				// Effectively final copy so the lambda below can capture it.
				final BatchImporter<DirectDebitBatch, DirectDebitInitiation> batchImporter = importer;

				// Captured so the worker thread can open dialogs through syncExec.
				final Display display = getShell().getDisplay();
				// Forked and cancellable; run blocks here until the worker finishes, so the
				// refresh below sees the stored batch.
				new ProgressMonitorDialog(getShell()).run(true, true, monitor -> {
					monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
					boolean clearIds = false;
					// Loops only while the user agrees to retry after duplicate ids; every other
					// outcome breaks out.
					while(true){
						try {
							batch.set(importWorkerDdi(batchImporter, monitor, clearIds, !dlg.importObaInfo()));
							clearIds = false; //import succeded -> no more retires!
							break;
						} catch (final InterruptedException e1) {
							log.info(String.format("Import of file %s (direct debit) has been canceled",file.toString()));
							break;
						} catch (final Exception e1) {
							final AtomicBoolean tmpRetry = new AtomicBoolean(false);
							final Throwable cause = e1.getCause();
							Throwable innerCause = null != cause ? cause.getCause() : null;
							// Duplicate ids show up as a RollbackException whose cause's cause is
							// an integrity violation. Answering yes sets clearIds, so the next
							// pass replaces the message and end-to-end ids.
							if (e1 instanceof RollbackException && (innerCause instanceof SQLIntegrityConstraintViolationException)) {
								display.syncExec(() -> {
									tmpRetry.set(MessageDialog.openQuestion(getShell(),
											Messages.MainWindow_importDuplicateIdsFound_title, Messages.MainWindow_importDuplicateIdsFound_text));
								});
								clearIds = tmpRetry.get();
								if (!clearIds) { //user declined the retry
									break;
								}
							} else if (e1 instanceof RollbackException && (innerCause instanceof SQLDataException)) {
								log.error("File " + file.toString() + " cannot be imported.",  e1); //$NON-NLS-1$
								display.syncExec(() -> {
									MessageDialog.openError(getShell(),Messages.MainWindow_incorrectTransactions_title, Messages.MainWindow_incorrectTransactions_text);
								});
								break;
							} else {
								clearIds = false;
								log.error("File " + file.toString() + " cannot be imported.",  e1); //$NON-NLS-1$
								display.syncExec(() -> {
									MessageDialog.openError(getShell(),Messages.MainWindow_incorrectFormat_title, Messages.MainWindow_incorrectFormat_text);
								});
								break; //break out of outer while
							}
						}
					};
				});
				// Runs after the progress dialog closes, also when the worker already reported a
				// failure.
				getBatchTableViewer().refresh();
			} catch (final InvocationTargetException e) {
				log.error("Cannot import file", e); //$NON-NLS-1$
				getController().getErrorMessageHandler().handleInvocationTargetException(e);
			} catch (InterruptedException | IOException |
					InvalidFormatException | IllegalArgumentException e) {
				log.error("Cannot import file", e); //$NON-NLS-1$
				getController().getErrorMessageHandler().handleDefault(e);
			} catch (final JAXBException e) {
				log.error("Cannot import file", e); //$NON-NLS-1$
				MessageDialog.openError(getShell(), Messages.MainWindow_invalidXML_title, Messages.MainWindow_invalidXML2_text);
			} catch (final NullPointerException e) {
				log.error("Cannot import file", e); //$NON-NLS-1$
				getController().getErrorMessageHandler().handleImportException(e);
			} catch (final RollbackException e) {
				log.error("Cannot import file", e); //$NON-NLS-1$
				getController().getErrorMessageHandler().handleRollbackException(e);
			}  finally {
				//close file stream/workbook, in case of exceptions
				if (parser != null) {
					try {
						parser.close();
					} catch (final IOException e) {
					}
				}
			}
		}
		return batch.get();
	}


	/**
	 * Fills the generic unsupported-format title and text with the format name.
	 */
	private void showCBIRIDNotSupported() {
		final String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "CBI-RID");
		final String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "CBI-RID");
		MessageDialog.openInformation(getShell(), title, text);
	}


	private void showCiriDOM80NotSupported() {
		final String title = NLS.bind(Messages.MainWindow_unsupportedFormat_title, "CIRI-DOM80");
		final String text = NLS.bind(Messages.MainWindow_unsupportedFormat_text, "CIRI-DOM80");
		MessageDialog.openInformation(getShell(), title, text);
	}


	/**
	 * Event-bus handlers run on the posting thread, so the refresh is moved onto the UI thread
	 * with syncExec, which blocks the poster until it finishes.
	 */
	@Subscribe
	public void handleRefreshEvent(final DirectDebitBatchesChangedEvent event) {
		getDisplay().syncExec(() -> refresh());
	}

	/**
	 * Opens the batch carried by the event in the editor, on the UI thread.
	 */
	@Subscribe
	public void handleDirectDebitBatchOpenRequestEvent(final DirectDebitBatchOpenRequestEvent event) {
		getDisplay().syncExec(() -> {
			editBatch(event.batch);
		});
	}

}
