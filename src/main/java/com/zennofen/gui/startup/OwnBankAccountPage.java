/*
 * Wizard page that edits the user's own bank account inside a scrollable area, with a help label
 * below it. Its completion state follows the editor's validation exactly and starts as incomplete,
 * so the page only counts as done once the input is valid. The account's directDebitContract
 * property is hidden, and a paint listener copies name, street, postal code, city and country from
 * the contract given through setContract into fields that are still blank or null.
 */
package com.zennofen.gui.startup;

import com.zennofen.controller.Controller;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.gui.Messages;
import com.zennofen.gui.domainobject.DomainObjectEditor;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wb.swt.SWTResourceManager;

public final class OwnBankAccountPage extends WizardPage {

    private DomainObjectEditor<OwnBankAccount> editor;

    private final Controller controller;
    /**
     * Prefill source; null until setContract is called.
     */
    private DirectDebitContract contract;
    /**
     * Same instance the wizard persists, so editor changes are written straight into it.
     */
    private final OwnBankAccount ownBankAccount;

    public OwnBankAccountPage(final Controller controller, final OwnBankAccount ownBankAccount) {
        super(Messages.OwnBankAccountPage_title);

        this.controller = controller;
        this.ownBankAccount = ownBankAccount;

        setTitle(Messages.OwnBankAccountPage_title);
        setDescription(Messages.OwnBankAccountPage_description);
    }

    @Override
    public void createControl(final Composite parent) {
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        // Expanding in both directions lets the editor fill the viewport, while the minimum height
        // set on resize decides when the vertical scrollbar appears.
        final ScrolledComposite scrolledComposite = new ScrolledComposite(container, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        editor = new DomainObjectEditor<>(scrolledComposite, SWT.NONE, ownBankAccount, controller, null);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

        // Recompute the minimum height on resize so the scrollbars can reach the whole editor.
        scrolledComposite.addListener(SWT.Resize, new Listener() {

            @Override
            public void handleEvent(final Event e) {
                // Example: at a client width of 400 the editor is measured at width 400 with free
                // height; if that height exceeds the visible area, the vertical scrollbar can
                // reach the editor's last row.
                final int newWidth = scrolledComposite.getClientArea().width;
                scrolledComposite.setMinHeight(editor.computeSize(newWidth, SWT.DEFAULT).y);
            }
        });

        // The editor must be set as the scrolled composite's content for scrolling to work; being
        // its child alone is not enough.
        scrolledComposite.setContent(editor);

        // The wizard links the contract to the account itself in performFinish, so the property is
        // not offered for editing here.
        editor.hideProperty("directDebitContract");

        editor.addValidationStatusChangeListener(new IChangeListener() {

            @Override
            public void handleChange(final ChangeEvent event) {
                // Unlike the contract page, no field exempts this page: an invalid editor always
                // makes it incomplete.
                if (editor.isValid()) {
                    setPageComplete(true);
                } else {
                    setPageComplete(false);
                }
            }
        });

        // Copy wanted information from already filled in direct debit contract
        editor.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(final PaintEvent event) {
                // Without a linked contract there is nothing to copy from.
                if (contract == null) {
                    return;
                }

                // Only blank fields are filled, so repeated repaints never overwrite what the user
                // typed.
                if (StringUtils.isBlank(ownBankAccount.getName())) {
                    ownBankAccount.setName(contract.getName());
                }

                if (StringUtils.isBlank(ownBankAccount.getStreet())) {
                    ownBankAccount.setStreet(contract.getStreet());
                }

                if (StringUtils.isBlank(ownBankAccount.getPostalCode())) {
                    ownBankAccount.setPostalCode(contract.getPostalCode());
                }

                if (StringUtils.isBlank(ownBankAccount.getCity())) {
                    ownBankAccount.setCity(contract.getCity());
                }

                if (ownBankAccount.getCountry() == null) {
                    ownBankAccount.setCountry(contract.getCountry());
                }
            }
        });
        // The help label created after this call still lands below the scrolled area, as the
        // one-column grid places children in creation order.
        setControl(container);

        final CLabel lblHelp = new CLabel(container, SWT.NONE);
        lblHelp.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
        lblHelp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        lblHelp.setText(Messages.OwnBankAccountPage_helpText);

        // incomplete until the editor reports valid input
        setPageComplete(false);
    }

    public DomainObjectEditor<OwnBankAccount> getEditor() {
        return editor;
    }

    public DirectDebitContract getContract() {
        return contract;
    }

    public void setContract(final DirectDebitContract contract) {
        this.contract = contract;
    }
}
