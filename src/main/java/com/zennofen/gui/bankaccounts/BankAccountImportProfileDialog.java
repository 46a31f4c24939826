/*
 * Extends the shared import-profile dialog with a choice of how an import treats accounts that
 * already exist: three radio buttons (create new only, update existing, update existing and let
 * empty values through) and a check box that allows updating the unique id. Each widget is bound
 * to a Boolean property on the dialog itself, so after the dialog closes the caller reads the
 * choice through the getters. The option group is shown only while the base dialog reports that
 * its mappings are visible. The check box appears only when the constructor flag is set.
 */
package com.zennofen.gui.bankaccounts;

import com.zennofen.controller.Controller;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.ImportProfile;
import com.zennofen.gui.ImportProfileDialog;
import com.zennofen.gui.Messages;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.listprovider.DomainObjectListProvider;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The type parameter is the concrete import profile kind and is passed unchanged to the base
 * dialog.
 */
public class BankAccountImportProfileDialog<T extends ImportProfile> extends ImportProfileDialog<T> {

   
    /**
     * useUniqueId only decides whether the unique-id check box is visible; all other arguments go
     * to the base dialog.
     */
    public BankAccountImportProfileDialog(Shell parentShell, T profile, DomainObjectListProvider<T> allProfiles,
	    Class<T> clazz, Class<? extends AbstractModelObject> targetClass, Controller controller, FileTypeDetector fileTypeDetector, boolean useUniqueId) {
	super(parentShell, profile, allProfiles, clazz, targetClass, controller, fileTypeDetector);
	this.useUniqueId = useUniqueId;
    }

    private DataBindingContext bindingContext;
    private Composite radioComposite;
    private final boolean useUniqueId;
    
    @Override
    protected Control createDialogArea(Composite parent) {
	// The cast requires the base dialog area to be a Composite; the GridData places the option
	// group at the bottom end of its cell.
	Composite container = (Composite) super.createDialogArea(parent);
	radioComposite = new Composite(container, SWT.NONE);
	radioComposite.setLayoutData(new GridData(SWT.END, SWT.END, false, false, 1, 1));
	radioComposite.setLayout(new FillLayout(SWT.VERTICAL));

	// The three radio buttons share radioComposite, so SWT keeps at most one of them selected; the
	// check box below is a CHECK button and is independent of them.
	Button btnCreateNewOnly = new Button(radioComposite, SWT.RADIO);
	btnCreateNewOnly.setText(Messages.PeerBankAccountImportProfileDialog_CreateNewOnly_text);

	Button btnUpdate = new Button(radioComposite, SWT.RADIO);
	btnUpdate.setText(Messages.PeerBankAccountImportProfileDialog_UpdateExisting_text);

	Button btnUpdateWithClear = new Button(radioComposite, SWT.RADIO);
	btnUpdateWithClear.setText(Messages.PeerBankAccountImportProfileDialog_UpdateExistingWithEmpty_text);


	Button btnAllowUniqueIdUpdate = new Button(radioComposite, SWT.CHECK);
	btnAllowUniqueIdUpdate.setText(Messages.PeerBankAccountImportProfileDialog_AllowUniqueIdUpdate_text);
	
	
	bindingContext = new DataBindingContext();

	// Each binding links a button's selection to the same-named property on this dialog through
	// its getter and setter. Picking a radio button deselects the others, so choosing "update
	// existing" leaves createNew false, createUpdate true and createUpdateWithEmpty false.
	bindingContext.bindValue(WidgetProperties.buttonSelection().observe(btnCreateNewOnly),
		PojoProperties.value("createNew").observe(this)); //$NON-NLS-1$

	bindingContext.bindValue(WidgetProperties.buttonSelection().observe(btnUpdate),
		PojoProperties.value("createUpdate").observe(this));//$NON-NLS-1$

	bindingContext.bindValue(WidgetProperties.buttonSelection().observe(btnUpdateWithClear),
		PojoProperties.value("createUpdateWithEmpty").observe(this));//$NON-NLS-1$

	bindingContext.bindValue(WidgetProperties.buttonSelection().observe(btnAllowUniqueIdUpdate),
		PojoProperties.value("allowUniqueIdUpdate").observe(this)); //$NON-NLS-1$
	
	// These programmatic selections make the widgets start out matching the field defaults: create
	// new only, and no unique-id update.
	btnAllowUniqueIdUpdate.setSelection(false);
	if (!useUniqueId) {
	    btnAllowUniqueIdUpdate.setVisible(false);
	}
	
	btnCreateNewOnly.setSelection(true);

	// The base dialog sends a Boolean in the event data, and the whole option group follows it.
	addMappingsVisibleListener(new Listener() {

	    @Override
	    public void handleEvent(Event e) {
		radioComposite.setVisible((Boolean) e.data);
	    }
	});
		
	reload(true);
	return container;
    }

    /**
     * The defaults mean create new only. The caller reads createNew (false turns updating on),
     * createUpdate and allowUniqueIdUpdate, but createUpdateWithEmpty only through its effect on
     * the other two radios.
     */
    private Boolean createNew = true;
    private Boolean createUpdate = false;
    private Boolean createUpdateWithEmpty = false;
    private Boolean allowUniqueIdUpdate = false;

    public Boolean getCreateNew() {
        return createNew;
    }

    public void setCreateNew(Boolean createNew) {
        this.createNew = createNew;
    }

    public Boolean getCreateUpdate() {
        return createUpdate;
    }

    public void setCreateUpdate(Boolean createUpdate) {
        this.createUpdate = createUpdate;
    }

    public Boolean getCreateUpdateWithEmpty() {
        return createUpdateWithEmpty;
    }

    public void setCreateUpdateWithEmpty(Boolean createUpdateWithEmpty) {
        this.createUpdateWithEmpty = createUpdateWithEmpty;
    }

    public Boolean getAllowUniqueIdUpdate() {
        return allowUniqueIdUpdate;
    }

    public void setAllowUniqueIdUpdate(Boolean allowUniqueIdUpdate) {
        this.allowUniqueIdUpdate = allowUniqueIdUpdate;
    }

}
