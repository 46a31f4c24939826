/*
 * Builds the help panel of the main window as a tab folder with about, messages and license tabs,
 * and fills its license and version fields from the stored license. The constructor stores its
 * injected collaborators and calls createComponent. createContents builds each tab through
 * createTab, which wraps the tab's contents in a composite whose width is capped. The about and
 * license tab builders assign the label fields that refresh later rewrites, so refresh only works
 * after createContents has built those tabs, which is why createContents calls it last. Button
 * handlers fetch services from the controller's injector to open support, check for updates, start
 * quick support, transfer the license or remove it.
 */
package com.zennofen.gui.help;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.controller.Controller;
import com.zennofen.dao.LicenseDao;
import com.zennofen.dao.MessageDao;
import com.zennofen.domain.Features;
import com.zennofen.domain.License;
import com.zennofen.domain.LicenseTransfer;
import com.zennofen.domain.Message;
import com.zennofen.domain.UiLanguage;
import com.zennofen.gui.MainWindow;
import com.zennofen.gui.MainWindowComponent;
import com.zennofen.gui.Messages;
import com.zennofen.gui.backup.BackupNotSupportedDialog;
import com.zennofen.gui.license.LicenseTransferDialog;
import com.zennofen.gui.license.UpdaterGui;
import com.zennofen.gui.license.UpdaterGuiFactory;
import com.zennofen.gui.message.CustomMessages;
import com.zennofen.gui.support.QuickSupport;
import com.zennofen.icons.Icons;
import com.zennofen.license.FeatureManager;
import com.zennofen.license.Product;
import com.zennofen.license.VersionInfo;
import com.zennofen.license.update.URLFactory;
import com.zennofen.service.BackupService;
import com.zennofen.service.LicenseTransferService;
import com.zennofen.service.SupportService;
import com.zennofen.service.UpdateService;
import com.zennofen.ui.FontUtils;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.scene.text.Font;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The help panel with the about, messages and license tabs.
 *
 */
public final class HelpComposite extends MainWindowComponent {

    /**
     * Used to log failures to start quick support and to remove the license.
     */
    private static Logger log = LoggerFactory.getLogger(HelpComposite.class);

    /**
     * Floor for TAB_WIDTH: with a default font size of 12, 12 * 38 = 456 and the max gives 600,
     * while size 18 gives 684.
     */
    private static final int DEFAULT_TAB_WIDTH = 600;

    /**
     * Width of the main panels. Scales with font size.
     */
    public static final int TAB_WIDTH =
            Math.max(DEFAULT_TAB_WIDTH, (int) (Font.getDefault().getSize() * 38.0));

    /**
     * Supplies the entity manager, the injector for services and dialogs, and the license DAO used
     * by the button handlers.
     */
    private final Controller controller;
    private final LicenseDao licenseDao;
    private final QuickSupport quickSupport;

    /**
     * Created by the about tab builder and given its text only in refresh.
     */
    private CLabel lblAboutVersion;
    /**
     * Only assigned when the stored license is not a server license, so it stays null otherwise.
     */
    private Button btnRenew;
    private final URLFactory urlFactory;

    /**
     * These license and feature widgets are created by createLicenseTab and rewritten by every
     * refresh call, so they are null until the license tab has been built.
     */
    private Label lblLicenseName;
    private Label lblLicenseEmail;
    private Label lblLicenseProduct;
    private StyledText lblLicenseUserKey;
    private Label lblLicenseSupportEndDate;
    private CLabel lblFeatureOnlineBackup;
    private CLabel lblFeatureReconciliation;
    private CLabel lblFeatureSupport;
    private CLabel lblFeatureUpdates;
    private CLabel lblFeatureMultiCurrency;

    /**
     * Constructor for HelpComposite.
     *
     * @param parent
     * @param style
     */
    @AssistedInject
    private HelpComposite(Controller controller, LicenseDao licenseDao, QuickSupport quickSupport,
            URLFactory urlFactory, @Assisted Composite parent, @Assisted int style) {
        // Guice assisted injection: parent and style come from the factory call, the other
        // arguments from the injector.
        super(parent, style);
        // The fields are set before createComponent runs, since the tab builders, their handlers
        // and refresh all read them.
        this.controller = controller;
        this.licenseDao = licenseDao;
        this.quickSupport = quickSupport;
        this.urlFactory = urlFactory;

        // A single column that holds the header and the tab folder.
        setLayout(new GridLayout(1, false));

        createComponent();
    }

    @Override
    protected String getHeaderLabel() {
        // Reuses the help link text of the shortcut panel as this panel's header.
        return Messages.ShortcutPanel_linkHelp_text;
    }

    @Override
    protected void createContents(Composite parent) {
        CTabFolder cTabFolder = new CTabFolder(parent, SWT.TOP);
        cTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // Tabs appear in this order. The license tab must exist before refresh is called below,
        // because it creates the labels refresh writes to.
        CTabItem aboutTab = createAboutTab(cTabFolder);
        createMessageTab(cTabFolder);
        createLicenseTab(cTabFolder);

        // normalFont belongs to the tab item and is only reused. boldFont is a new native resource
        // owned here, so the dispose listener frees it together with this composite.
        final org.eclipse.swt.graphics.Font normalFont = aboutTab.getFont();
        final org.eclipse.swt.graphics.Font boldFont = new org.eclipse.swt.graphics.Font(
                getDisplay(), FontUtils.getBoldFontData(aboutTab.getFont().getFontData()));
        addDisposeListener(e -> {
            boldFont.dispose();
        });

        // On each selection every tab is reset to the normal font and only the selected tab is
        // made bold, so exactly one tab is bold.
        cTabFolder.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                for (CTabItem item : cTabFolder.getItems()) {
                    item.setFont(normalFont);
                }
                cTabFolder.getSelection().setFont(boldFont);
            }
        });
        // setSelection does not send a selection event, so the about tab is made bold by hand to
        // match the listener's behavior.
        aboutTab.setFont(boldFont);
        cTabFolder.setSelection(aboutTab);

        // Fills the version and license fields that the tab builders left empty.
        refresh();
    }

    /**
     * This panel adds no buttons to the button bar.
     */
    @Override
    protected void createButtonsForButtonBar(Composite buttonBar) {
    }

    @Override
    public void refresh() {
	    // Clearing the persistence context and evicting License from the second-level cache forces
	    // getLicense to read the current row. Note that clear() detaches every entity managed by
	    // the controller's entity manager, not only the license.
	    controller.getEntityManager().clear();
        controller.getEntityManager().getEntityManagerFactory().getCache().evict(License.class);

        // With no stored license a blank License is used, so the text fields fall back to empty
        // strings.
        License license = ObjectUtils.defaultIfNull(licenseDao.getLicense(), new License());
        // LONG is a locale-dependent format that spells out the month name.
        DateTimeFormatter df = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);

        lblLicenseName.setText(StringUtils.defaultString(license.getName()));
        lblLicenseEmail.setText(StringUtils.defaultString(license.getEmail()));
        lblLicenseProduct.setText(Messages.getEnumTranslation(license.getProduct()));
        lblLicenseUserKey.setText(StringUtils.defaultString(license.getUserKey()));
        String expiredMessage = "";

        // The date shows black when it is today or later. A null date or one before today shows
        // red with the expired suffix. For example, a date of yesterday makes isBefore true and
        // takes the red branch.
        if ((license.getSupportEndDate() != null) &&
                !license.getSupportEndDate().isBefore(LocalDate.now())) {
            lblLicenseSupportEndDate.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        }
        else {
            lblLicenseSupportEndDate.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
            expiredMessage = " (" + Messages.SettingsComposite_expired_text + ")";
        }

        // A null end date leaves only the expired suffix, such as " (expired)", as the text.
        lblLicenseSupportEndDate.setText(StringUtils.defaultString((license.getSupportEndDate() != null ? df.format(license.getSupportEndDate()) : "") + expiredMessage));

        // Each feature flag swaps the label's icon between a tick and a cross.
        Features f = license.getFeatures();
        setFeatureImage(lblFeatureOnlineBackup, f.isOnlineBackup());
        setFeatureImage(lblFeatureReconciliation, f.isReconciliation());
        setFeatureImage(lblFeatureSupport, f.isSupport());
        setFeatureImage(lblFeatureUpdates, f.isUpdates());
        setFeatureImage(lblFeatureMultiCurrency, f.isMultiCurrency());

        // The edition shows demo unless verify succeeds, so a license that fails verification is
        // shown as demo even when it names a product.
        String edition = Messages.getEnumTranslation(Product.DEMO);
        if (license.verify()) {
            edition = Messages.getEnumTranslation(license.getProduct());
        }

        // Assembled as version label, version number, a comma, edition name and edition label.
        lblAboutVersion.setText(Messages.AboutDialog_lblVersion_text + " " + VersionInfo.getVersion() + ", " + edition + " " + Messages.AboutDialog_lblEdition_text);
    }

    /**
     * Appends a colon and aligns the key to the right, so keys line up in the first column of a
     * two-column grid.
     */
    private Label addLabel(Composite parent, String key) {
        Label lblName = new Label(parent, SWT.NONE);
        lblName.setText(key + ":");
        lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        return lblName;
    }

    /**
     * A read-only StyledText without a caret, whose value can still be selected and copied. The
     * parent's background makes it look like a plain label. color is an SWT system color constant,
     * and null keeps the default foreground.
     */
    private StyledText addLabelText(Composite parent, String key, String value, Integer color) {
        addLabel(parent, key);

        StyledText dataName = new StyledText(parent, SWT.NONE);
        dataName.setCaret(null);
        dataName.setEditable(false);
        dataName.setText(StringUtils.defaultString(value));
        dataName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        dataName.setBackground(parent.getBackground());

        if (null != color) {
            dataName.setForeground(dataName.getDisplay().getSystemColor(color));
        }

        return dataName;
    }

    /**
     * Same as the four-argument form, keeping the default text color.
     */
    private StyledText addLabelText(Composite parent, String key, String value) {
        return addLabelText(parent, key, value, null);
    }

    /**
     * The same key and value row as addLabelText, but the value is a plain, non-selectable Label.
     */
    private Label addLabelPair(Composite parent, String key, String value, Integer color) {
        addLabel(parent, key);

        Label dataName = new Label(parent, SWT.NONE);
        dataName.setText(StringUtils.defaultString(value));
        dataName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        if (null != color) {
            dataName.setForeground(dataName.getDisplay().getSystemColor(color));
        }

        return dataName;
    }

    /**
     * Same as the four-argument form, keeping the default text color.
     */
    private Label addLabelPair(Composite parent, String key, String value) {
        return addLabelPair(parent, key, value, null);
    }

    /**
     * extraNesting widens the wrapper's margins by multiples of their default. With GridLayout's
     * default margin of 5 and extraNesting 2, the margin becomes 5 + 2 * 5 = 15 on each side.
     */
    private CTabItem createTab(CTabFolder cTabFolder, String label, int extraNesting,
            Consumer<Composite> createTabContents) {
        CTabItem cTabItem = new CTabItem(cTabFolder, SWT.NONE);
        cTabItem.setText(label);

        Composite innerWrapper = new Composite(cTabFolder, SWT.NONE);
        GridLayout innerWrapperLayout = new GridLayout(1, false);
        innerWrapper.setLayout(innerWrapperLayout);

        GridData innerWrapperLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        innerWrapper.setLayoutData(innerWrapperLayoutData);

        // Limit the width to TAB_WIDTH
        innerWrapper.addListener(SWT.Resize, event -> {
            // After each resize the width is clamped to TAB_WIDTH and the height is kept. For
            // example, 900 becomes 600 when TAB_WIDTH is 600. The setSize call can fire the
            // listener again, but the second pass leaves the size unchanged.
            Point size = innerWrapper.getSize();
            innerWrapper.setSize(Math.min(TAB_WIDTH, size.x), size.y);
        });
        innerWrapperLayout.marginWidth += extraNesting * innerWrapperLayout.marginWidth;
        innerWrapperLayout.marginHeight += extraNesting * innerWrapperLayout.marginHeight;

        // Contents are built inside the wrapper before it becomes the tab's control.
        createTabContents.accept(innerWrapper);
        cTabItem.setControl(innerWrapper);

        return cTabItem;
    }

    private CTabItem createAboutTab(CTabFolder cTabFolder) {
        // The about content sits in a bordered box. A button bar for support, update checks and
        // remote help sits below it.
        return createTab(cTabFolder,
                Messages.SettingsComposite_about_text,
                2,
                wrapper -> {
                    GridLayout containerLayout = new GridLayout(2, false);
                    Composite container = new Composite(wrapper, SWT.BORDER);
                    container.setLayout(containerLayout);
                    container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));

                    CLabel imageLogo = new CLabel(container, SWT.NONE);
                    Image image = SWTResourceManager.getImage(HelpComposite.class, "/com/zennofen/icons/zennofen-logo-200x64.png");
                    imageLogo.setImage(image);

                    GridData imageLayoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
                    // Reserves the image width plus one margin and one pixel, so the column never
                    // becomes narrower than the logo.
                    imageLayoutData.minimumWidth = image.getBounds().width + containerLayout.marginWidth + 1;
                    imageLogo.setLayoutData(imageLayoutData);

                    CLabel lblZennofen = new CLabel(container, SWT.NONE);
                    lblZennofen.setFont(SWTResourceManager.getFont("Segoe UI", 20, SWT.NORMAL));
                    lblZennofen.setText(Messages.AboutDialog_lblZennofen_text);

                    new Label(container, SWT.NONE);

                    // Left without text here. refresh writes the version and edition into it.
                    lblAboutVersion = new CLabel(container, SWT.NONE);
                    lblAboutVersion.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));

                    new Label(container, SWT.NONE);

                    CLabel lblCopyright = new CLabel(container, SWT.NONE);
                    lblCopyright.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
                    lblCopyright.setText(Messages.AboutDialog_lblCopyright_text);

                    new Label(container, SWT.NONE);

                    Composite composite = new Composite(container, SWT.NONE);
                    GridLayout gl_composite = new GridLayout(2, false);
                    gl_composite.marginWidth = 0;
                    gl_composite.horizontalSpacing = 0;
                    composite.setLayout(gl_composite);

                    CLabel lblWebsite = new CLabel(composite, SWT.NONE);
                    lblWebsite.setText(Messages.AboutDialog_lblWebsite_text + ":");

                    // The link text and its href are both the configured URL, and a click opens
                    // that URL with the system's default handler.
                    Link link_1 = new Link(composite, SWT.NONE);
                    link_1.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent selectionEvent) {
                            Program.launch(Messages.AboutDialog_url_text);
                        }
                    });
                    link_1.setText(" <a href=\"" + Messages.AboutDialog_url_text + "\">" + Messages.AboutDialog_url_text + "</a>");

                    Composite buttonBar = new Composite(wrapper, SWT.NONE);
                    buttonBar.setLayout(new RowLayout(SWT.HORIZONTAL));

                    Button btnSupport = new Button(buttonBar, SWT.NONE);
                    btnSupport.setText(Messages.AboutDialog_contactForm_text);
                    btnSupport.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent selectionEvent) {
                            // Starts support through the main window, using a SupportService taken
                            // from the injector on each click.
                            MainWindow.launchSupport(controller.getInjector().getInstance(SupportService.class));
                        }
                    });

                    Button btnCheckForUpdates = new Button(buttonBar, SWT.NONE);
                    btnCheckForUpdates.setText(Messages.SettingsComposite_checkForUpdates_text);
                    btnCheckForUpdates.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent selectionEvent) {
                            // A new updater window is created for this shell on every click.
                            UpdaterGui updaterGui = controller.getInjector().getInstance(UpdaterGuiFactory.class).createUpdaterGui(getShell());
                            updaterGui.open();
                        }
                    });

                    Button btnDownloadQuickSupport = new Button(buttonBar, SWT.NONE);
                    // Whether quick support is available is checked once, when the tab is built,
                    // and that fixes the button's text and action for the panel's lifetime.
                    if (quickSupport.isSupported()) {
                        btnDownloadQuickSupport.setText(Messages.HelpComposite_DownloadQuickSupport_text);
                        btnDownloadQuickSupport.addSelectionListener(new SelectionAdapter() {
                            @Override
                            public void widgetSelected(SelectionEvent selectionEvent) {
                                try {
                                    // The user must confirm first. Declining ends the handler
                                    // without starting anything.
                                    if (!MessageDialog.openQuestion(getShell(),
                                            Messages.HelpComposite_StartAssistance_title,
                                            Messages.HelpComposite_StartAssistance_text)) {
                                        return;
                                    }
                                    ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(getShell());

                                    // Forked (true) and not cancelable (false): launch runs off
                                    // the UI thread and reports to the monitor. A false result is
                                    // turned into a RuntimeException, which the dialog passes back
                                    // wrapped in an InvocationTargetException and which is handled
                                    // below.
                                    progressMonitorDialog.run(true, false, (IProgressMonitor progressMonitor) -> {
                                        boolean qsStarted = quickSupport.launch(progressMonitor);
                                        if (!qsStarted) {
                                            throw new RuntimeException("Could not launch quick support module");
                                        }
                                    });
                                } catch (InvocationTargetException | InterruptedException e) {
                                    // Logs the cause of the wrapped failure. For an
                                    // InterruptedException the cause is usually null.
                                    log.error("Could not launch quick support", e.getCause());
                                    MessageDialog.openError(getShell(),
                                            Messages.HelpComposite_StartAssistanceFailed_title,
                                            Messages.HelpComposite_StartAssistanceFailed_text);
                                }
                            }
                        });

                    } else {
                        btnDownloadQuickSupport.setText(Messages.HelpComposite_RemoteAssistance);
                        btnDownloadQuickSupport.addSelectionListener(new SelectionAdapter() {
                            @Override
                            public void widgetSelected(SelectionEvent selectionEvent) {
                                // When quick support is not available on this system, the button
                                // opens the generic quick support URL instead.
                                Program.launch(urlFactory.getGenericQuickSupportUrl().toString());
                            }
                        });
                    }
                });
    }

    private CTabItem createMessageTab(CTabFolder cTabFolder) {
        // No extra margin, so the message list uses the full tab. Its messages are loaded once,
        // for the default locale, when the tab is built.
        return createTab(cTabFolder,
                Messages.SettingsComposite_messages_text,
                0,
                wrapper -> {
                    CustomMessages customMessages = new CustomMessages(wrapper, SWT.NONE, controller
                            , controller.getInjector()
                                    .getInstance(MessageDao.class)
                                    .getAllAsViewForLanguage(Message.getDefaultLocale()));
                    customMessages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                });
    }

    private void setFeatureImage(CLabel lblFeature, boolean isAvailable) {
        // A tick marks an available feature and a cross one that is not.
        if (isAvailable) {
            lblFeature.setImage(Icons.tick16);
        } else {
            lblFeature.setImage(Icons.cross16);
        }
    }

    /**
     * Each feature label starts with a cross, so features show as unavailable until refresh sets
     * them.
     */
    private CLabel addFeature(Composite parent, String featureDescription) {
        CLabel cLabel = new CLabel(parent, SWT.NONE);
        cLabel.setText(featureDescription);
        cLabel.setImage(Icons.cross16);
        return cLabel;
    }

    private void createFeatureComposite(Composite compositeLicense) {
        // Stacked in one column in this order. refresh looks each label up by its field, not by
        // position.
        lblFeatureSupport = addFeature(compositeLicense, Messages.Domain_Features_support_text);
        lblFeatureUpdates = addFeature(compositeLicense, Messages.Domain_Features_updates_text);
        lblFeatureOnlineBackup = addFeature(compositeLicense, Messages.Domain_Features_onlineBackup_text);
        lblFeatureReconciliation = addFeature(compositeLicense, Messages.Domain_Features_reconciliation_text);
        lblFeatureMultiCurrency = addFeature(compositeLicense, Messages.Domain_Features_multiCurrency_text);
    }

    private void createLicenseTransferButton(Composite buttonBar) {
        // The button is only created when the feature manager allows backups at build time. A
        // click then also checks that the current license allows online backup.
        FeatureManager featureManager = controller.getInjector().getInstance(FeatureManager.class);
        if (featureManager.isBackupAllowed()) {
            final Button btnLicenseTransfer = new Button(buttonBar, SWT.NONE);
            btnLicenseTransfer.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent selectionEvent) {
                    try {
                        // The license is read again on each click. The steps are: online backup
                        // check, transfer dialog returning OK, warning confirmation, then the
                        // transfer. Each refusal ends the handler silently.
                        License license = controller.getLicenseDao().getLicense();
                        if (!BackupService.isOnlineBackupAllowed(license)) {
                            BackupNotSupportedDialog.open(getShell());
                            return;
                        }

                        final LicenseTransferDialog dlg = new LicenseTransferDialog(getShell(), controller.getInjector());
                        if (Window.OK != dlg.open()) {
                            return;
                        }

                        if (!MessageDialog.openQuestion(getShell(), Messages.MainWindow_licenseTransferWarning_title, Messages.MainWindow_licenseTransferWarning_text)) {
                            return;
                        }

                        // create progress monitor
                        new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {
                            @Override
                            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                                // The total amount of work is unknown, so the progress shown is
                                // indeterminate.
                                monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                                try {
                                    LicenseTransferService srv = controller.getInjector().getInstance(LicenseTransferService.class);

                                    // The transfer request carries the name and email entered in
                                    // the dialog and a UI language.
                                    LicenseTransfer transfer = new LicenseTransfer();
                                    transfer.setName(dlg.getName());
                                    transfer.setEmail(dlg.getEmail());

                                    // The language is the first two letters of the default
                                    // locale's language, lower-cased. If no UiLanguage constant
                                    // has that name, valueOf throws, the exception is ignored and
                                    // English is kept.
                                    UiLanguage lang = UiLanguage.en;
                                    try {
                                        String code = StringUtils.lowerCase(StringUtils.left(Locale.getDefault().getLanguage(), 2));
                                        lang = UiLanguage.valueOf(code);
                                    } catch (Exception e) {
                                    }
                                    transfer.setLanguage(lang);

                                    // Sends both the current password and the new one entered in
                                    // the dialog.
                                    srv.transferLicense(transfer, dlg.getCurrentPassword(), dlg.getPassword());

                                    // switch to the swt thread
                                    getDisplay().syncExec(() -> {
                                        // The work runs on a forked thread, so syncExec shows the
                                        // success dialog on the UI thread and then closes the
                                        // display. Errors in this step are ignored.
                                        try {
                                            MessageDialog.openInformation(getShell(), Messages.MainWindow_licenseTransferCompleted_title, Messages.MainWindow_licenseTransferCompleted_text);
                                            getDisplay().close();
                                        } catch (Exception e) {
                                        }
                                    });

                                } catch (Exception e) {
                                    // Any failure is wrapped, so the outer handler can inspect the
                                    // original exception as the cause.
                                    throw new InvocationTargetException(e);
                                }
                            }
                        });

                    } catch (InvocationTargetException | InterruptedException e) {
                        // A wrong master key password gets its own message. Every other wrapped
                        // failure or interruption shows the generic transfer failure.
                        Throwable cause = e.getCause();
                        if ((null != cause) && (cause instanceof BackupService.InvalidMasterKeyPasswordException)) {
                            MessageDialog.openInformation(getShell(),
                                    Messages.SnapshotComposite_invalidPassword_title,
                                    Messages.SnapshotComposite_invalidPassword_text);
                        } else {
                            MessageDialog.openInformation(getShell(),
                                    Messages.MainWindow_licenseTransferFailed_title,
                                    Messages.MainWindow_licenseTransferFailed_text);
                        }
                    } catch (Exception e) {
                        // Exceptions thrown before the progress dialog starts, for example while
                        // reading the license or opening the dialogs, also show the generic
                        // failure.
                        MessageDialog.openInformation(getShell(),
                                Messages.MainWindow_licenseTransferFailed_title,
                                Messages.MainWindow_licenseTransferFailed_text);
                    }
                }
            });

            btnLicenseTransfer.setText(Messages.SettingsComposite_licenseTransfer_text);

        }
    }

    private void createDeleteLicenseButton(Composite parent) {
        FeatureManager featureManager = controller.getInjector().getInstance(FeatureManager.class);
        // The button only exists when the feature manager allows license removal when the tab is
        // built.
        if (featureManager.isLicenseRemovalAllowed()) {
            final Button btnRemoveLicense = new Button(parent, SWT.PUSH);
            btnRemoveLicense.setText(Messages.LicenseComposite_removeLicense);

            btnRemoveLicense.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent selectionEvent) {
                    if (!MessageDialog.openConfirm(getShell(),
                            Messages.LicenseComposite_removeLicense_title,
                            Messages.LicenseComposite_removeLicense_text)) {
                        return;
                    }

                    // remove license
                    try {
                        // merge returns a managed instance, which remove requires. The license
                        // read here may be detached, since refresh clears the entity manager.
                        licenseDao.removeGeneric(licenseDao.merge(licenseDao.getLicense()));

                        // close the application if we're not in test mode
                        if (!(Controller.isInTestMode())) {
                            // Closes the display, and so the application, after the license is
                            // removed, except in test mode.
                            getShell().getDisplay().close();
                        }
                    } catch (Exception e) {
                        // A failed removal is only logged. The user gets no dialog.
                        log.error("Cannot remove license", e);
                    }
                }
            });
        }
    }

    protected CTabItem createLicenseTab(CTabFolder cTabFolder) {
        // The license group shows key and value rows and a button bar. A separate group lists the
        // features.
        return createTab(cTabFolder,
                Messages.Domain_License_text,
                2,
                wrapper -> {
                    Group compositeLicense = new Group(wrapper, SWT.NONE);
                    compositeLicense.setText(Messages.Domain_License_text);
                    GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
                    // Two columns, key and value, as the addLabelPair and addLabelText helpers
                    // expect.
                    compositeLicense.setLayout(new GridLayout(2, false));
                    compositeLicense.setLayoutData(gd);

                    // Values start empty and refresh fills them. The user key uses a StyledText so
                    // it can be copied.
                    lblLicenseName = addLabelPair(compositeLicense, Messages.Domain_License_name_text, StringUtils.EMPTY);
                    lblLicenseEmail = addLabelPair(compositeLicense, Messages.Domain_License_email_text, StringUtils.EMPTY);
                    lblLicenseProduct = addLabelPair(compositeLicense, Messages.Domain_License_product_text, StringUtils.EMPTY);
                    lblLicenseUserKey = addLabelText(compositeLicense, Messages.Domain_License_userKey_text, StringUtils.EMPTY);
                    lblLicenseSupportEndDate = addLabelPair(compositeLicense, Messages.Domain_License_supportEndDate_text, StringUtils.EMPTY);

                    // features

                    Group compositeFeatures = new Group(wrapper, SWT.NONE);
                    compositeFeatures.setText(Messages.Domain_Features_text);
                    compositeFeatures.setLayout(new GridLayout(1, false));
                    gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
                    compositeFeatures.setLayoutData(gd);

                    // The feature labels are placed in their own one-column group.
                    createFeatureComposite(compositeFeatures);

                    // button bar

                    Composite licenseButtonBar = new Composite(compositeLicense, SWT.NONE);
                    licenseButtonBar.setLayout(new RowLayout());
                    // The bar spans both columns of the license group and sits at its bottom.
                    licenseButtonBar.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 2, 1));


                    // Renewal is offered only for non-server licenses. This is decided once, when
                    // the tab is built.
                    if (controller.getLicenseDao().getLicense().isServerLicense() == false) {

                        btnRenew = new Button(licenseButtonBar, SWT.NONE);
                        btnRenew.setText(Messages.SettingsComposite_renewal_text);

                        btnRenew.addSelectionListener(new SelectionAdapter() {
                            @Override
                            public void widgetSelected(SelectionEvent selectionEvent) {
                                try {
                                    // The current license is detached from the persistence context
                                    // before it is passed to the update service, which builds the
                                    // renewal URL that is then opened externally. Any exception is
                                    // ignored, so a failed click does nothing visible.
                                    License lic = controller.getLicenseDao().getLicense();
                                    controller.getLicenseDao().detach(lic);
                                    UpdateService service = controller.getInjector().getInstance(UpdateService.class);
                                    Program.launch(service.getRenewalUrl(lic).toExternalForm());
                                } catch (Exception e) {
                                }
                            }
                        });

                    }

                    // The transfer and remove buttons are added after the renew button, each only
                    // when its feature check passes.
                    createLicenseTransferButton(licenseButtonBar);
                    createDeleteLicenseButton(licenseButtonBar);
                });
    }
}
