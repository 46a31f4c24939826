/*
 * Shows bank statement entries for a booking-date range in a table and imports new statements from
 * CAMT.053 (001.02 or 001.08) or MT940 files, optionally packed in ZIP archives. The range object
 * listProvider is shared state: setDefaultRange creates it before the widgets are built, the table
 * viewer reads from it, and the two date pickers are bound to its startDate and endDate. An import
 * persists the parsed entries through ReconciliationService and reconciles them. It then clears
 * the JPA caches, refreshes the table and posts batch-changed events so other views reload.
 * Context menu items on a row open the matching transaction, batch or mandate.
 */
package com.zennofen.gui.bankstatement;

import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.BankStatementEntryDao;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.domain.BankStatementEntry;
import com.zennofen.domain.BankStatementEntryType;
import com.zennofen.domain.BankStatementEntry_;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.CreditTransferInitiation_;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitInitiation_;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.gui.FileDialogDelegator;
import com.zennofen.gui.GuiUtils;
import com.zennofen.gui.MainWindowComponent;
import com.zennofen.gui.Messages;
import com.zennofen.gui.NavigationPreventionReason;
import com.zennofen.gui.action.OpenBatchAction;
import com.zennofen.gui.action.OpenMandateAction;
import com.zennofen.gui.action.OpenTransactionAction;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.gui.events.CreditTransferBatchesChangedEvent;
import com.zennofen.gui.events.DirectDebitBatchesChangedEvent;
import com.zennofen.gui.menuitemprovider.OpenBatchMenuItemProvider;
import com.zennofen.gui.menuitemprovider.OpenMandateMenuItemProvider;
import com.zennofen.gui.menuitemprovider.OpenTxMenuItemProvider;
import com.zennofen.license.FeatureManager;
import com.zennofen.mt940.MT940Parser;
import com.zennofen.reconciliation.ReconciliationService;
import com.zennofen.sepa.camt_053_001_02.Camt053Importer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.RollbackException;
import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BankStatements extends MainWindowComponent {

   /**
    * Picks a default range that ends today. The start date comes from the stored entries if
    * possible, otherwise from fixed fallbacks.
    */
   public void setDefaultRange() {
      LocalDate initialEndDate = LocalDate.now();
      LocalDate initialStartDate = null;
      try {
         // Any exception from this query is swallowed, which leaves initialStartDate null and
         // falls through to the one-month fallback below.
         List<BankStatementEntry> topList = bankStatementEntryDao.getTop(100);
         if (topList.size() > 0) {
            // The start is the booking date of the last element returned by getTop(100), so the
            // range reaches back to cover that list.
            initialStartDate = topList.get(topList.size() - 1).getBookgDt();
         } else {
            // With no stored entries the range is one year, e.g. today 2024-05-10 gives a start of
            // 2023-05-10.
            initialStartDate = initialEndDate.minusYears(1);
         }
      } catch (Exception e) {
      }
      // Reached after a failed query or when the last entry has no booking date; the range then
      // covers one month.
      if (null == initialStartDate) {
         initialStartDate = initialEndDate.minusMonths(1);
      }
      // The first call creates the range; later calls keep the same object, so the viewer and the
      // bindings that hold it stay attached.
      if (null == listProvider) {
         listProvider = bankStatementEntryDao.getRange(initialStartDate, initialEndDate);
      } else {
         listProvider.setStartDate(initialStartDate);
         listProvider.setEndDate(initialEndDate);
      }
   }

   /**
    * Guice supplies the services, while parent and style come from the BankStatementsGuiFactory
    * call.
    */
   @AssistedInject
   private BankStatements(Controller controller, ReconciliationService reconciliationService, OwnBankAccountDao obaDao, BankStatementEntryDao bankStatementEntryDao, DirectDebitMandateDao directDebitMandateDao, FeatureManager featureManager, EventBus eventBus, @Assisted Composite parent, @Assisted int style) {
      super(parent, style);
      this.reconciliationService = reconciliationService;
      this.em = controller.getEntityManagerProvider();
      this.controller = controller;
      this.obaDao = obaDao;
      this.bankStatementEntryDao = bankStatementEntryDao;
      this.directDebitMandateDao = directDebitMandateDao;
      this.featureManager = featureManager;
      this.eventBus = eventBus;
      // Must run after the DAO fields are set, since it queries bankStatementEntryDao. It must
      // also run before createComponent, because createContents hands listProvider to the viewer
      // and the bindings.
      setDefaultRange();
      setLayout(new GridLayout(1, false));
      createComponent();
   }

   /**
    * Lets the user pick several files, parses each one and persists the entries, then shows a
    * summary dialog and refreshes the views.
    */
   protected void importBankStatement() {
      FileDialogDelegator dlg = new FileDialogDelegator(getShell(), SWT.OPEN | SWT.MULTI);
      dlg.setFilterExtensions(filterExtensions);
      dlg.setFilterNames(filterNames);
      // A null result means the dialog was cancelled, so nothing is imported and no refresh
      // happens.
      if (null == dlg.open()) {
         return;
      }
      String filterPath = dlg.getFilterPath();
      String[] fileNames = dlg.getFileNames();
      // These lists are filled on the worker thread and read after run returns. They gather
      // results across all selected files, so the summary counts cover the whole import.
      List<BankStatementEntry> notImported = new ArrayList<BankStatementEntry>();
      List<BankStatementEntry> imported    = new ArrayList<BankStatementEntry>();
      List<String> notImportedAccounts     = new ArrayList<>();
      try {
         // With fork true the runnable runs off the UI thread and run blocks until it finishes, so
         // dialogs inside it must go through syncExec. With cancelable false the user cannot abort
         // it.
         new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
               monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
               // Maps a display key to the source path and an open stream. The key is the file
               // name, or for a ZIP entry the archive name plus "_" plus the entry name, e.g.
               // "jan.zip_stmt1.xml".
               HashMap<String, SimpleEntry<Path, InputStream>> inputStreams = new HashMap<>();
               try {
                  for (String fileToImport : fileNames) {
                     Path path = Paths.get(filterPath, fileToImport);
                     InputStream theFile = Files.newInputStream(path);
                     // The extension check is case-insensitive, so "A.ZIP" is unpacked as well.
                     if ("zip".equals(FilenameUtils.getExtension(path.getFileName().toString()).toLowerCase())) {
                        try (ZipInputStream stream = new ZipInputStream(theFile)) {
                           ZipEntry entry = null;
                           while ((entry = stream.getNextEntry()) != null) {
                              if (entry.isDirectory()) {
                                 continue;
                              } else {
                                 // Each ZIP entry is copied fully into memory, because the
                                 // ZipInputStream is closed when this block ends and each parser
                                 // may need to reread the entry from the start.
                                 ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                 IOUtils.copy(stream, byteStream);
                                 ByteArrayInputStream byteInputStream = new ByteArrayInputStream(byteStream.toByteArray());
                                 byteStream.close();
                                 // A ByteArrayInputStream ignores the read limit; marking at
                                 // position zero is what lets the later reset calls rewind to the
                                 // start.
                                 byteInputStream.mark((int) entry.getSize());
                                 inputStreams.put(path.getFileName().toString() + "_" + entry.getName(), new SimpleEntry<Path, InputStream>(path, byteInputStream));
                              }
                           }
                        }
                     } else {
                        inputStreams.put(path.getFileName().toString(), new SimpleEntry<Path, InputStream>(path, theFile));
                     }
                  }
                  // Each input is tried as camt.053.001.02, then camt.053.001.08, then MT940.
                  // HashMap iteration gives no fixed order among files.
                  for (Entry<String, SimpleEntry<Path, InputStream>> entry : inputStreams.entrySet()) {
                     List<BankStatementEntry> entries = null;
                     try {
                        Camt053Importer camt053Importer = new Camt053Importer();
                        JAXBElement<iso.std.iso._20022.tech.xsd.camt_053_001.Document> doc = camt053Importer.fromInputStream(entry.getValue().getValue());
                        entries = camt053Importer.getBankStatementEntries(doc.getValue());
                     } catch (Exception e1) {
                        // ignore
                     }
                     // A failed parse leaves the stream partly consumed, so it is rewound when it
                     // supports mark. Otherwise a fresh stream is opened from the path, which
                     // holds only for plain files.
                     if (null == entries) {
                        InputStream is;
                        if (entry.getValue().getValue().markSupported()) {
                           entry.getValue().getValue().reset();
                           is = entry.getValue().getValue();
                        } else {
                           is = Files.newInputStream(entry.getValue().getKey());
                        }
                        try {
                           com.zennofen.sepa.camt_053_001_08.Camt053Importer camt053Importer = new com.zennofen.sepa.camt_053_001_08.Camt053Importer();
                           JAXBElement<iso.std.iso._20022.tech.xsd.camt_053_001_08.Document> doc = camt053Importer.fromInputStream(is);
                           entries = camt053Importer.getBankStatementEntries(doc.getValue());
                        } catch (Exception e1) {
                           // ignore
                        } finally {
                           // Only a stream opened here is closed; the map's stream stays open for
                           // the MT940 attempt.
                           if (is != entry.getValue().getValue()) {
                              is.close();
                           }
                        }
                     }
                     if (null == entries) {
                        InputStream is;
                        if (entry.getValue().getValue().markSupported()) {
                           entry.getValue().getValue().reset();
                           is = entry.getValue().getValue();
                        } else {
                           is = Files.newInputStream(entry.getValue().getKey());
                        }
                        // Unlike the CAMT attempts, exceptions from the MT940 parser are not
                        // caught here. They end the whole run and lead to the error dialog.
                        MT940Parser parser = controller.getInjector().getInstance(MT940Parser.class);
                        try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));) {
                           parser.setReader(reader);
                           // MT940 entries take their statement id from the map key, i.e. the file
                           // name or archive-plus-entry name.
                           parser.setStmtId(entry.getKey());
                           parser.parse();
                           entries = parser.getBankStatementEntries();
                        } finally {
                           is.close();
                        }
                     }
                     // Returning ends the whole run, so inputs not yet processed are skipped while
                     // earlier files stay imported and still count in the summary.
                     if (null == entries) {
                        log.error("Cannot open file: " + entry.getKey());
                        return;
                     }
                     // Statement ids the reconciliation service finds already present for these
                     // entries; by default they are passed to persist as ids to skip.
                     Set<String> stmtIdsToSkip = reconciliationService.getExistingStmtIds(entries, obaDao.getAll().getList());
                     // A mutable holder, because the lambda run on the UI thread cannot assign a
                     // local variable.
                     AtomicReference<Boolean> doImport = new AtomicReference<>(true);
                     // The question is asked on the UI thread. Yes empties the skip set so the
                     // whole file is imported again, while No skips this file entirely.
                     if (stmtIdsToSkip.size() > 0) {
                        getDisplay().syncExec(() -> {
                           if (MessageDialog.openQuestion(getShell(), Messages.BankStatements_stmtExists_title, NLS.bind(Messages.BankStatements_stmtExists_text, new String[] { entry.getKey(), StringUtils.join(stmtIdsToSkip, ", ")}))) {
                              stmtIdsToSkip.clear();
                           } else {
                              doImport.set(false);
                           }
                        });
                     }
                     // The account list is fetched again and a set is built from it for the
                     // membership test below.
                     if (doImport.get()) {
                        List<OwnBankAccount> obaList = obaDao.getAll().getList();
                        Set<OwnBankAccount> obaSet = Sets.newHashSet(obaList);
                        // Appends to the shared imported and notImported lists, so reconcile also
                        // receives entries from files processed earlier.
                        reconciliationService.persist(entries, imported, notImported, obaList, stmtIdsToSkip);
                        reconciliationService.reconcile(imported);
                        // Rebuilt from the cumulative notImported list each time, so after the
                        // loop it holds the de-duplicated values collected over all files.
                        notImportedAccounts.clear();
                        notImportedAccounts.addAll(notImported.stream().filter(e -> !obaSet.contains(e.getOwnIban())).map(BankStatementEntry::getOwnIban).collect(Collectors.toSet()));
                     }
                     // Closing here releases the file handle per input; the finally block below
                     // closes every stream again quietly, which also covers streams left open when
                     // an exception ends the loop.
                     entry.getValue().getValue().close();
                  }
               } catch (RollbackException ex) {
                  // Rollbacks are wrapped without logging here; the outer catch logs every
                  // InvocationTargetException.
                  throw new InvocationTargetException(ex);
               } catch (Exception e) {
                  log.error("", e);
                  throw new InvocationTargetException(e);
               } finally {
                  for (SimpleEntry<Path, InputStream> value : inputStreams.values()) {
                     IOUtils.closeQuietly(value.getValue());
                  }
               }
            }
         });
         // Reached only when run completed without an exception, including an early return for an
         // unreadable file.
         MessageDialog.openInformation(getShell(), Messages.BankStatements_importResult_title, NLS.bind(Messages.BankStatements_importResult_text, imported.size(), notImported.size()));
         if (notImportedAccounts.size() > 0) {
            MessageDialog.openWarning(getShell(), Messages.BankStatements_ownBankAccountMissing_title, NLS.bind(Messages.BankStatements_ownBankAccountMissing_text, StringUtils.join(notImportedAccounts, System.lineSeparator())));
         }
      } catch (Exception e) {
         // The error dialog shows for any failure, but only InvocationTargetException is logged
         // here.
         if (e instanceof InvocationTargetException)
            log.error("", e);
         MessageDialog.openError(getShell(), Messages.BankStatements_cannotImportCamt053_title, Messages.BankStatements_cannotImportCamt053_text);
         return;
      } finally {
         // Runs after success and failure alike. Clearing the persistence context and evicting the
         // shared cache makes the refresh and other views read the new rows from the database.
         em.get().clear();
         em.get().getEntityManagerFactory().getCache().evictAll();
         refresh();
         // Posted on every finished import attempt, whether it succeeded or failed.
         eventBus.post(new CreditTransferBatchesChangedEvent());
         eventBus.post(new DirectDebitBatchesChangedEvent());
      }
   }

   /**
    * The first pattern joins all accepted types with ";" so one filter shows CAMT, MT940 and ZIP
    * files; the second shows every file.
    */
   private String[] filterExtensions = new String[] { "*.xml;*.XML;*.*940;*.swi;*.SWI;*.sta;*.STA;*.txt;*.TXT;*.zip;*.ZIP", "*" };
   /**
    * Parallel to filterExtensions by index: entry i labels pattern i in the dialog.
    */
   private String[] filterNames = new String[] { "*.xml (CAMT.053) / *.*940, *.sta, *.swi, *.txt (MT940) / ZIP", Messages.ImportProfileDialog_allFiletypes };
   private static Logger log = LoggerFactory.getLogger(BankStatements.class);
   private DomainObjectTableViewer<BankStatementEntry> viewer;
   private DateTime startDate;
   private DateTime endDate;
   private final Provider<EntityManager> em;
   private BankStatementEntryDao.Range listProvider;
   private final Controller controller;
   private final OwnBankAccountDao obaDao;
   private final BankStatementEntryDao bankStatementEntryDao;
   private final FeatureManager featureManager;
   private final EventBus eventBus;
   private Button btnDelete;
   private final DirectDebitMandateDao directDebitMandateDao;
   private final ReconciliationService reconciliationService;

   /**
    * Requires startDate, endDate and listProvider to exist. createContents calls it after the
    * button bar widgets are built and the range is set.
    */
   protected DataBindingContext initDataBindings() {
      DataBindingContext bindingContext = new DataBindingContext();
      // observeDelayed(300) pushes a widget change to the range only after 300 ms without further
      // change, so scrolling through dates doesn't reload the table on every step.
      IObservableValue<LocalDate> observeSelectionStartDateObserveWidget = WidgetProperties.localDateSelection().observeDelayed(300, startDate);
      // The widget is bound to the range's startDate bean property; with null strategies both
      // directions use the default update policy.
      IObservableValue<Object> startDateListProviderObserveValue = BeanProperties.value("startDate").observe(listProvider);
      bindingContext.bindValue(observeSelectionStartDateObserveWidget, startDateListProviderObserveValue, null, null);
      IObservableValue<LocalDate> observeSelectionEndDateObserveWidget = WidgetProperties.localDateSelection().observeDelayed(300, endDate);
      IObservableValue<Object> endDateListProviderObserveValue = BeanProperties.value("endDate").observe(listProvider);
      bindingContext.bindValue(observeSelectionEndDateObserveWidget, endDateListProviderObserveValue, null, null);
      return bindingContext;
   }

   /**
    * An empty table resets the range to the default before reloading. For example, after deleting
    * the last visible entry the start moves back to the newest stored data.
    */
   @Override
   public void refresh() {
      if (viewer.getTableViewer().getTable().getItemCount() == 0) {
         setDefaultRange();
      }
      viewer.refresh();
   }

   @Override
   protected String getHeaderLabel() {
      return Messages.ShortcutPanel_linkBankStatements_text;
   }

   @Override
   protected void createButtonsForButtonBar(Composite buttonBar) {
      Button btnImport = new Button(buttonBar, SWT.NONE);
      btnImport.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent event) {
            importBankStatement();
         }
      });
      btnImport.setText(Messages.BankAccounts_btnImport_text);
      btnDelete = new Button(buttonBar, SWT.NONE);
      btnDelete.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent event) {
            try {
               viewer.deleteCurrentTableEntry();
            } catch (Exception e) {
               log.error("Cannot delete selection", e);
            }
         }
      });
      btnDelete.setText(Messages.BankAccounts_btnDelete_text);
      // The first CLabel has no text and only takes a slot in the button bar before the start-date
      // label.
      CLabel label = new CLabel(buttonBar, SWT.NONE);
      label = new CLabel(buttonBar, SWT.NONE);
      label.setText(Messages.BankStatements_lblStartDate_text);
      startDate = new DateTime(buttonBar, SWT.BORDER | SWT.DROP_DOWN);
      CLabel label_1 = new CLabel(buttonBar, SWT.NONE);
      label_1.setText(Messages.BankStatements_lblEndDate_text);
      endDate = new DateTime(buttonBar, SWT.BORDER | SWT.DROP_DOWN);
   }

   @Override
   protected void createContents(Composite parent) {
      // The viewer reads its rows from listProvider, so it depends on setDefaultRange having
      // created it.
      viewer = new DomainObjectTableViewer<>(parent, SWT.NONE, listProvider, BankStatementEntry.class, controller, null, null);
      viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
      viewer.setEnabled(false);
      viewer.addDefaultDoubleClickListener();
      viewer.setSorting(BankStatementEntry_.bookgDt.getName(), 1);
      // The open-transaction item looks up the transaction by the entry's end-to-end id through
      // the reconciliation service.
      viewer.addContextMenuItemProvider(new OpenTxMenuItemProvider(new OpenTransactionAction(controller)) {
         @Override
         protected Object getTransactionByCell(ViewerCell cell) {
            BankStatementEntry element = (BankStatementEntry) cell.getElement();
            return reconciliationService.findTxByEndToEndId(element);
         }
      });
      // Falls back to a batch lookup only when no transaction matched and the entry carries a
      // payment information id.
      viewer.addContextMenuItemProvider(new OpenBatchMenuItemProvider(new OpenBatchAction(controller)) {
         @Override
         protected Object getTransactionByCell(ViewerCell cell) {
            BankStatementEntry element = (BankStatementEntry) cell.getElement();
            Object tx = reconciliationService.findTxByEndToEndId(element);
            if ((null == tx) && !StringUtils.isBlank(element.getPmtInfId())) {
               // Without a type the batch kind is unknown, so no batch is offered.
               if (element.getType() == null) {
                  return null;
               }
               // SCT entries search credit transfer initiations and SDD entries search direct
               // debit initiations by pmtInfId; the first match wins and other types get no batch.
               switch (element.getType()) {
                  case SCT: {
                     List<CreditTransferInitiation> ctiList = controller.getCreditTransferInitiationDao().findByProperty(CreditTransferInitiation_.pmtInfId, element.getPmtInfId());
                     if (ctiList.size() > 0)
                        tx = ctiList.get(0);
                     break;
                  }
                  case SDD: {
                     List<DirectDebitInitiation> ddiList = controller.getDirectDebitInitiationDao().findByProperty(DirectDebitInitiation_.pmtInfId, element.getPmtInfId());
                     if (ddiList.size() > 0)
                        tx = ddiList.get(0);
                     break;
                  }
                  default:
                     break;
               }
            }
            return tx;
         }
      });
      viewer.addContextMenuItemProvider(new OpenMandateMenuItemProvider(new OpenMandateAction(controller)) {
         @Override
         protected DirectDebitMandate getMandateByCell(ViewerCell cell) {
            BankStatementEntry element = (BankStatementEntry) cell.getElement();
            // Credit transfer entries have no mandate; every other type is looked up by mandate
            // reference, which may also give null.
            if (element.getType() == BankStatementEntryType.SCT) {
               return null;
            }
            return directDebitMandateDao.getByMandateReference(element.getMndtId());
         }
      });
      // The bindings are set up before the listeners below, which reload the viewer whenever
      // either date of the range changes.
      initDataBindings();
      this.listProvider.addPropertyChangeListener("startDate", evt -> {
         viewer.refresh();
      });
      this.listProvider.addPropertyChangeListener("endDate", evt -> {
         viewer.refresh();
      });
      GuiUtils.bindButtonStateHandler(viewer, this::setButtonState);
   }

   private void setButtonState() {
      GuiUtils.setButtonState(viewer, null, null,
            element -> {
               btnDelete.setEnabled(true);
            },
            () -> {
               btnDelete.setEnabled(false);
            },
            () -> {
               btnDelete.setEnabled(true);
            }, false);
   }

   /**
    * An expired license blocks opening this view; otherwise the superclass decides.
    */
   @Override
   public NavigationPreventionReason preventNavigationEnter() {
      if (featureManager.licenseExpired()) {
         return NavigationPreventionReason.LICENSE_EXPIRED;
      }
      return super.preventNavigationEnter();
   }

}
