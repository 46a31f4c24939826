/*
 * Dialog that lets the user pick an import file and then edit an import profile for a given target
 * type. open() first shows a file chooser through FileDialogDelegator, so GUI tests can type a
 * path, and opens the dialog itself only when a readable regular file was chosen. createDialogArea
 * builds a scrollable area showing the chosen path and delegates profile editing to an
 * ImportProfileViewer created through the createViewer hook, then hands it the file. The public
 * getters and listener methods forward to that viewer, so they work only after the dialog area has
 * been created.
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.ImportProfile;
import com.zennofen.icons.Icons;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.importer.ImportFileType;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ImportProfileDialog<T extends ImportProfile> extends Dialog {

    private ImportProfileViewer<T> viewer;
    private final T                           profile;
    private final Class<T>                    clazz;
    private final DomainObjectListProvider<T> allProfiles;
    private Label          textImportFile;
    private final Controller                  controller;
    private final FileTypeDetector            fileTypeDetector;
    private File                              file;
    private final Class<? extends AbstractModelObject> targetClass;
    /**
     * filterExtensions and filterNames are parallel arrays: entry i of the names labels entry i of
     * the extensions. Both are read in showFileDialog, so their setters take effect only when
     * called before open().
     */
    private String[]                          filterExtensions = {"*.csv;*.CSV;*.txt;*.TXT;*.xlsx;*.XLSX;*.xls;*.XLS;*.xml;*.XML;*.dta;*.DTA", "*"};
    private String[]      filterNames      = {"*.csv;*.txt;*.xlsx;*.xls;*.xml;*.dta",  Messages.ImportProfileDialog_allFiletypes};

    public ImportProfileDialog(Shell parentShell,
                               T profile,
                               DomainObjectListProvider<T> allProfiles,
                               Class<T> clazz, Class<? extends AbstractModelObject> targetClass, Controller controller) {
        // Defaults to FileTypeDetector.None when the caller supplies no detector.
        this(parentShell, profile, allProfiles, clazz, targetClass, controller, new FileTypeDetector.None());
    }

    public ImportProfileDialog(Shell parentShell, T profile, DomainObjectListProvider<T> allProfiles, Class<T> clazz,
            Class<? extends AbstractModelObject> targetClass, Controller controller,
            FileTypeDetector fileTypeDetector) {
        super(parentShell);
        this.profile = profile;
        this.allProfiles = allProfiles;
        this.clazz = clazz;
        this.controller = controller;
        this.targetClass = targetClass;
        this.fileTypeDetector = fileTypeDetector;
    }

    /**
     * Asks for the import file first and does not open the dialog if no file was
     * chosen
     */
    @Override
    public int open() {
        // The chooser runs before the shell exists, so no empty dialog flashes; returning CANCEL
        // lets callers treat "no file" and "dialog cancelled" alike.
        if (!showFileDialog(getParentShell())) {
            return CANCEL;
        }
        // Must be set before super.open(), which creates the shell with this style.
        setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.MAX | SWT.RESIZE);
        return super.open();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

        // The dialog's standard area is made a child of the scrolled composite so that all of the
        // content scrolls together.
        final Composite container = (Composite) super.createDialogArea(scrolled);
        container.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true));
        container.setLayout(new GridLayout(1, false));

        scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrolled.setLayout(new GridLayout());
        scrolled.setExpandVertical(true);
        scrolled.setExpandHorizontal(true);
        // On each resize the content's preferred size becomes the scroll minimum, so scrollbars
        // appear when the shell is smaller than the content and the expand flags fill the space
        // when it is larger.
        scrolled.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Point size = container.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                container.setSize(size);
                scrolled.setMinSize(size);
            }
        });

        getShell().setLayout(new GridLayout(1, false));
        getShell().setImages(new Image[] { Icons.zennofen_icon16, Icons.zennofen_icon32 });
        getShell().setText(Messages.ImportProfileDialog_title_text + ": " + Messages.getTranslation(targetClass, null)); //$NON-NLS-1$
        // Lets SWTBot-based tests locate this shell by the dialog's class name.
        getShell().setData("org.eclipse.swtbot.widget.key", this.getClass().getCanonicalName()); //$NON-NLS-1$

        scrolled.setContent(container);
        scrolled.setVisible(true);

        Composite composite = new Composite(container, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        composite.setLayout(new GridLayout(1, false));

        final Composite fileComposite = new Composite(composite, SWT.NONE);
        fileComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        fileComposite.setLayout(new GridLayout(2, false));

        final Label lblImportFile = new Label(fileComposite, SWT.NONE);
        lblImportFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        lblImportFile.setAlignment(SWT.RIGHT);
        lblImportFile.setBounds(0, 0, 55, 15);
        lblImportFile.setText(Messages.ImportProfileDialog_importFile);

        textImportFile = new Label(fileComposite, SWT.BORDER);
        textImportFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // The viewer must exist before the next two lines use it; file is non-null here because
        // open() only reaches this point after showFileDialog stored it.
        createViewer(composite, profile, allProfiles, clazz, controller, fileTypeDetector);
        textImportFile.setText(file.getAbsolutePath());
        getViewer().setFile(file);
        return container;
    }

    /**
     * Hook to allow subclasses to create other viewers
     */
    protected void createViewer(Composite composite,
                                T profile,
                                DomainObjectListProvider<T> allProfiles,
                                Class<T> clazz,
                                Controller controller,
                                FileTypeDetector fileTypeDetector) {
        // init() runs after construction. An overriding createViewer must also call setViewer,
        // because createDialogArea calls getViewer().setFile right afterwards.
        final ImportProfileViewer<T> viewer = new ImportProfileViewer<>(composite, SWT.NONE, profile, allProfiles, clazz, controller, fileTypeDetector);
        viewer.init();
        this.setViewer(viewer);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so pressing Enter confirms the dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    public File getFile() {
        // Read from the viewer, not from the file field, so the result reflects what the viewer
        // holds.
        return getViewer().getFile();
    }

    public T getImportProfile() {
        return getViewer().getImportProfile();
    }

    /**
     * Shows FileDialog
     *
     * @return true if a readable file was selected
     */
    private boolean showFileDialog(Shell parent) {
        // SWT.OPEN selects the open-file variant of the native dialog.
        FileDialogDelegator fileDialog = new FileDialogDelegator(parent, SWT.OPEN);
        fileDialog.setText(Messages.ImportProfileDialog_choseFile);
        fileDialog.setFilterExtensions(filterExtensions);
        fileDialog.setFilterNames(filterNames);
        String selected = fileDialog.open();
        if (selected == null) {
            return false;
        }
        File file = new File(selected);
        // Directories, missing files and unreadable files count as no selection, which has the
        // same effect as cancelling.
        if (!file.isFile() || !file.canRead()) {
            return false;
        } else {
            // Stored for createDialogArea, which displays it and passes it to the viewer.
            this.file = file;
            return true;
        }
    }

    public ImportFileType getFileType() {
        return getViewer().getFileType();
    }

    public String[] getFilterExtensions() {
        return filterExtensions;
    }

    public void setFilterExtensions(String[] filterExtensions) {
        this.filterExtensions = filterExtensions;
    }

    public String[] getFilterNames() {
        return filterNames;
    }

    public void setFilterNames(String[] filterNames) {
        this.filterNames = filterNames;
    }

    public String getSheetName() {
        return getViewer().getSheetName();
    }

    public void addMappingsVisibleListener(Listener listener) {
        getViewer().addMappingsVisibleListener(listener);
    }

    public void removeMappingsVisibleListener(Listener listener) {
        getViewer().removeMappingsVisibleListener(listener);
    }

    public void reload(boolean guessSeparator) {
        getViewer().reload(guessSeparator);
    }

    public ImportProfileViewer<T> getViewer() {
        // Null until createViewer has run, that is, until the dialog area is built.
        return viewer;
    }

    public void setViewer(ImportProfileViewer<T> viewer) {
        this.viewer = viewer;
    }
}
