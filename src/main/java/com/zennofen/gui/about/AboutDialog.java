package com.zennofen.gui.about;

import com.zennofen.domain.License;
import com.zennofen.gui.Messages;
import com.zennofen.license.Product;
import com.zennofen.license.VersionInfo;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class AboutDialog extends Dialog {
	private final License license;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public AboutDialog(Shell parentShell, License license) {
		super(parentShell);
		this.license= license;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		// Two columns: the first holds the logo, the second the text lines; the empty Labels below
		// fill the first column so each text row lands in the second, aligned under the name.
		gridLayout.numColumns = 2;
		
		CLabel label = new CLabel(container, SWT.NONE);
		label.setImage(SWTResourceManager.getImage(AboutDialog.class, "/com/zennofen/icons/zennofen-logo-120x41.png"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		CLabel lblZennofen = new CLabel(container, SWT.NONE);
		lblZennofen.setFont(SWTResourceManager.getFont("Segoe UI", 20, SWT.NORMAL));
		lblZennofen.setText(Messages.AboutDialog_lblZennofen_text);
		// Placeholder cell in the first column.
		new Label(container, SWT.NONE);
		
		// The demo edition is the fallback; the constructor accepts a null license, and only a
		// non-null license whose verify() returns true switches to its own product.
		String edition = Messages.getEnumTranslation(Product.DEMO);
		if (license != null && license.verify()) {
			edition = Messages.getEnumTranslation(license.getProduct());
		}
		
		CLabel lblVersion = new CLabel(container, SWT.NONE);
		lblVersion.setFont(SWTResourceManager.getFont("Segoe UI", 16, SWT.NORMAL));
		// Built from four parts: label text, a space, the version, a comma, then the edition name
		// followed by the edition label text.
		lblVersion.setText(Messages.AboutDialog_lblVersion_text + " " + VersionInfo.getVersion() + ", " +
				edition + " " + Messages.AboutDialog_lblEdition_text);
		new Label(container, SWT.NONE);
		
		CLabel lblCopyright = new CLabel(container, SWT.NONE);
		lblCopyright.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
		lblCopyright.setText(Messages.AboutDialog_lblCopyright_text);
		new Label(container, SWT.NONE);
		
		// Nested two-column grid with no margin or spacing so the website caption and link sit
		// flush inside one cell of the outer grid.
		Composite composite = new Composite(container, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginWidth = 0;
		gl_composite.horizontalSpacing = 0;
		composite.setLayout(gl_composite);
		
		CLabel lblWebsite = new CLabel(composite, SWT.NONE);
		lblWebsite.setText(Messages.AboutDialog_lblWebsite_text + ":");
		
		Link link_1 = new Link(composite, SWT.NONE);
		link_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Launches the message URL with the system's default handler; it does not read the
				// href of the clicked anchor, so the two must agree.
				Program.launch(Messages.AboutDialog_url_text);
			}
		});
		// Link parses the anchor markup; the leading space separates the link from the caption.
		link_1.setText(" <a href=\"" + Messages.AboutDialog_url_text + "\">" +
				Messages.AboutDialog_url_text + "</a>");
		
		// The shell exists by the time createDialogArea runs, so its title can be set here.
		getShell().setText(Messages.AboutDialog_title_text);
		
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the standard OK and Cancel pair with a single default OK button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}
}
