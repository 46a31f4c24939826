/*
 * Shows an application-modal dialog that embeds an ExportProfileViewer for editing or choosing an
 * import profile, then asks for a save location. When the user confirms, open() shows a file save
 * dialog and remembers the chosen file. Callers read the result through getFile() and
 * getImportProfile() once open() returns OK. The filter setters and setDefaultFileName affect the
 * save dialog only if they are called before open().
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.ImportProfile;
import com.zennofen.icons.Icons;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Shell;

public final class ExportProfileDialog<T extends ImportProfile> extends Dialog {

	/**
	 * Created in createDialogArea, so getImportProfile() works only after the dialog area has been
	 * built by open().
	 */
	private ExportProfileViewer<T> viewer;
	private final T profile;
	private final Class<T> clazz;
	private final DomainObjectListProvider<T> allProfiles;
	private final Controller controller;
	private final FileTypeDetector fileTypeDetector;
	/**
	 * Stays null unless the save dialog finished with a usable path.
	 */
	private File file;
	private final Class<? extends AbstractModelObject> targetClass;
	
	/**
	 * Matched by index with filterNames: entry 0 "*.xls;*.XLS" is listed under the Excel name, and
	 * the last entry "*" is listed under the all-files label.
	 */
	private String [] filterExtensions = new String[] {"*.xls;*.XLS", "*.csv;*.CSV", "*"};
	private String [] filterNames = new String[] {"*.xls (Microsoft Excel)", "*.csv", Messages.ImportProfileDialog_allFiletypes};
	private String defaultFileName;
	
	public ExportProfileDialog(final Shell parentShell, final T profile, final DomainObjectListProvider<T> allProfiles, 
			final Class<T> clazz, 
			final Class<? extends AbstractModelObject> targetClass,
			final Controller controller) {

		// Uses FileTypeDetector.None as the detector when the caller gives none.
		this(parentShell, profile, allProfiles, clazz, targetClass, controller, 
				new FileTypeDetector.None());
	}
	
	public ExportProfileDialog(final Shell parentShell, final T profile, final DomainObjectListProvider<T> allProfiles, 
			final Class<T> clazz, 
			final Class<? extends AbstractModelObject> targetClass,
			final Controller controller,
			final FileTypeDetector fileTypeDetector) {
		super(parentShell);
		
		// The style has no SWT.CLOSE bit, so the shell gets a title bar with maximise but no close
		// button.
		this.setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.MAX | SWT.APPLICATION_MODAL);
		this.profile = profile;
		this.allProfiles = allProfiles;
		this.clazz = clazz;
		this.controller = controller;
		this.targetClass = targetClass;
		this.fileTypeDetector = fileTypeDetector;
	}

	@Override
	public int open() {
		// Because the shell is application-modal, super.open() blocks until the dialog closes, so
		// the file prompt runs only after OK.
		final int result = super.open();
		if(result == Window.OK) {

			// If the user cancels the save dialog or picks an existing file that cannot be
			// written, the whole dialog reports CANCEL even though OK was pressed.
			if(!showFileDialog(getParentShell())) {
				return Window.CANCEL;
			}
		}
		return result;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		
		// The dialog area is built inside a scrolled composite so the viewer stays reachable when
		// the shell is smaller than its content.
		final ScrolledComposite scrolled = new ScrolledComposite(parent, 
				SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);

		final Composite container = (Composite) super.createDialogArea(scrolled);
		
		container.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true));
		container.setLayout(new GridLayout(1, false));
		
		scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolled.setLayout(new GridLayout());
		scrolled.setExpandVertical(true);
		scrolled.setExpandHorizontal(true);
		
		// On every resize the container is sized to its preferred size and that size becomes the
		// scroll minimum, so scrollbars appear only when the viewport is smaller than the content.
		scrolled.addControlListener(new ControlAdapter() {
		      public void controlResized(final ControlEvent e) {
		        final Point size = container.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		        container.setSize(size);
		        scrolled.setMinSize(size);
		      }
		    });
		
		
		
		scrolled.setContent(container);
		scrolled.setVisible(true);
		
		viewer = new ExportProfileViewer<T>
			(container, SWT.NONE, profile, allProfiles, clazz, controller, fileTypeDetector);
		
		getShell().setImages(new Image[] {Icons.zennofen_icon16, Icons.zennofen_icon32});
		// The title pairs the export title with the translated name of the target class.
		getShell().setText(Messages.ExportProfileDialog_title_text + ": " + Messages.getTranslation(targetClass, null));
		
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	public File getFile() {
		return file;
	}

	public T getImportProfile() {
		return viewer.getImportProfile();
	}
	
	public void setDefaultFileName(final String fileName) {
		this.defaultFileName = fileName;
	}
	
	private boolean showFileDialog(final Shell parent) {
		final FileDialogDelegator fileDialog = new FileDialogDelegator(parent, SWT.SAVE);
		fileDialog.setFileName(defaultFileName);
		
		fileDialog.setText(Messages.ExportProfileDialog_choseFile);
		
		fileDialog.setFilterExtensions(filterExtensions);
		fileDialog.setFilterNames(filterNames);
		fileDialog.setOverwrite(true);
		
		final String selected = fileDialog.open();
		
		if(selected == null) {
			return false;
		}
		
		// The existence check is second, so a path that does not exist yet is accepted and only an
		// existing read-only file is rejected.
		final File selectedFile = new File(selected);		

		if(!selectedFile.canWrite()
				&& selectedFile.exists()) {
			return false;
		}

		this.file = selectedFile;
		return true;
	}
	

	

	
	public String[] getFilterExtensions() {
		return filterExtensions;
	}

	/**
	 * Stores the caller's array reference as it is; the new value is used by the next save dialog.
	 */
	public void setFilterExtensions(final String[] filterExtensions) {
		this.filterExtensions = filterExtensions;
	}

	public String[] getFilterNames() {
		return filterNames;
	}

	public void setFilterNames(final String[] filterNames) {
		this.filterNames = filterNames;
	}
	

}
