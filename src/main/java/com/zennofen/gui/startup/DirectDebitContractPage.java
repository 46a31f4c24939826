/*
 * Wizard page that edits a direct debit contract through a generic domain-object editor and
 * pre-fills its address from the own bank account entered on the other page. The page stays
 * complete unless the editor is invalid while a creditor id is entered, so a contract without a
 * creditor id never blocks the wizard. Prefill runs in a paint listener that reads the account
 * given through setOwnBankAccount and copies only into fields that are still blank or null.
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
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public final class DirectDebitContractPage extends WizardPage {

    private DirectDebitContract contract;
    private Controller controller;

    private DomainObjectEditor<DirectDebitContract> editor;
    /**
     * Source for the address prefill; while it is null the paint listener copies nothing.
     */
    private OwnBankAccount ownBankAccount;

    public DirectDebitContractPage(final Controller controller, final DirectDebitContract contract) {
        super(Messages.DirectDebitContractPage_bankContract);

        this.controller = controller;
        this.contract = contract;

        setTitle(Messages.DirectDebitContractPage_bankContract);
        setDescription(Messages.DirectDebitContractPage_description);

    }

    @Override
    public void createControl(final Composite parent) {
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        final CLabel lblDescription = new CLabel(container, SWT.NONE);
        lblDescription.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true, 1, 1));
        lblDescription.setAlignment(SWT.CENTER);
        lblDescription.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.NORMAL));
        lblDescription.setText(Messages.DirectDebitContractPage_descriptionShort);

        // The editor is bound to the same contract instance the wizard later persists, so edits
        // land directly in that object.
        editor = new DomainObjectEditor<>(container, SWT.NONE, contract, controller, null);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

        editor.addValidationStatusChangeListener(new IChangeListener() {

            @Override
            public void handleChange(final ChangeEvent event) {
                // Example: an invalid editor with an empty creditor id leaves the page complete,
                // an invalid editor with a filled creditor id makes it incomplete, and a valid
                // editor always makes it complete.
                if (!editor.isValid() && StringUtils.isNotBlank(contract.getCreditorId())) {
                    setPageComplete(false);
                } else {
                    setPageComplete(true);
                }

            }
        });

        // Copy wanted information from already filled in own bank account
        editor.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(final PaintEvent event) {
                if (ownBankAccount == null) {
                    return;
                }

                // Runs on every repaint, but each field is only filled while blank, so values the
                // user typed are never overwritten.
                if (StringUtils.isBlank(contract.getName())) {
                    contract.setName(ownBankAccount.getName());
                }

                if (StringUtils.isBlank(contract.getStreet())) {
                    contract.setStreet(ownBankAccount.getStreet());
                }

                if (StringUtils.isBlank(contract.getPostalCode())) {
                    contract.setPostalCode(ownBankAccount.getPostalCode());
                }

                if (StringUtils.isBlank(contract.getCity())) {
                    contract.setCity(ownBankAccount.getCity());
                }

                // Country is tested for null rather than with isBlank, unlike the text fields
                // above.
                if (contract.getCountry() == null) {
                    contract.setCountry(ownBankAccount.getCountry());
                }
            }
        });

        setControl(container);
        // Starts complete before any validation event arrives; the listener above then sets the
        // state on each change.
        setPageComplete(true);
    }

    /**
     * Null until createControl has run; the wizard reads it to check validity.
     */
    public DomainObjectEditor<DirectDebitContract> getEditor() {
        return editor;
    }

    /**
     * Only stores the reference; the paint listener reads it when painting, so it may be set
     * before or after createControl.
     */
    public void setOwnBankAccount(final OwnBankAccount ownBankAccount) {
        this.ownBankAccount = ownBankAccount;

    }
}
