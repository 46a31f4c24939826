/*
 * JFace wizard for first-time setup that creates a new direct debit contract and a new own bank
 * account through the controller's DAOs and edits them on two pages. addPages must run before
 * canFinish or performFinish, as it creates the objects and pages those methods read. The contract
 * may stay invalid while its creditor id is blank and is then not saved, whereas the account must
 * always be valid. On finish a valid contract is persisted and linked to the account before the
 * account is persisted; any failure shows an error and keeps the wizard open.
 */
package com.zennofen.gui.startup;

import com.zennofen.controller.Controller;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.gui.Messages;
import com.zennofen.license.VersionInfo;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

public final class StartupWizard extends Wizard {

    private DirectDebitContractPage contractPage;

    private OwnBankAccountPage ownBankAccountPage;

    private final Controller controller;
    private DirectDebitContract contract;
    private OwnBankAccount ownBankAccount;
    private CustomWizardDialog dialog;

    public StartupWizard(final Controller controller) {
        this.controller = controller;
        setWindowTitle(Messages.StartupWizard_configuration + " " + VersionInfo.getVersion());
    }

    @Override
    public void addPages() {
        // SWTBot looks widgets up by this data key, letting UI tests find the wizard shell by
        // class name.
        getShell().setData("org.eclipse.swtbot.widget.key", StartupWizard.class.getCanonicalName());

        contract = controller.getDirectDebitContractDao().newInstance();
        ownBankAccount = controller.getOwnBankAccountDao().newInstance();

        contractPage = new DirectDebitContractPage(controller, contract);
        ownBankAccountPage = new OwnBankAccountPage(controller, ownBankAccount);

        // Cross-links the pages so each paint listener can copy address fields from the object
        // edited on the other page.
        ownBankAccountPage.setContract(contract);
        contractPage.setOwnBankAccount(ownBankAccount);

        addPage(contractPage);
        addPage(ownBankAccountPage);
    }

    @Override
    public boolean performFinish() {
        /*
         * Verify whether all is filled correctly
         */
        if (!contractPage.getEditor().isValid() && StringUtils.isNotBlank(contract.getCreditorId())) {
            // Reached when the contract editor is invalid and a creditor id is entered; the same
            // rule drives canFinish and the contract page's completion state.
            MessageDialog.openError(getShell(), Messages.StartupWizard_bankContractInvalid_title,
                    Messages.StartupWizard_bankContractInvalid_text);
            return false;
        }

        if (!ownBankAccountPage.getEditor().isValid()) {
            MessageDialog.openError(getShell(), Messages.StartupWizard_ownBankAccountInvalid_title,
                    Messages.StartupWizard_ownBankAccountInvalid_text);
            return false;
        }

        /*
         * Save contract
         */
        if (contractPage.getEditor().isValid()) {
            // Example: a blank creditor id with an invalid editor passes the check above but skips
            // this block, so only the account is saved, with no contract link.
            try {
                controller.getDirectDebitContractDao().persist(contract);
                // The link is set only after the contract was persisted without an exception.
                ownBankAccount.setDirectDebitContract(contract);
            } catch (final Exception e) {
                MessageDialog.openError(getShell(), Messages.StartupWizard_bankContractNotSaved_title,
                        Messages.StartupWizard_bankContractNotSaved_text);
                // Returning false keeps the wizard dialog open.
                return false;
            }
        }

        /*
         * Save own bank account
         */
        try {
            controller.getOwnBankAccountDao().persist(ownBankAccount);
        } catch (final Exception e) {
            MessageDialog.openError(getShell(), Messages.StartupWizard_ownBankAccountNotSaved_title,
                    Messages.StartupWizard_ownBankAccountNotSaved_text);
            return false;
        }

        /*
         * Give informative information
         */
        MessageDialog.openInformation(getShell(), Messages.StartupWizard_changesSaved_title,
                Messages.StartupWizard_changesSaved_text);
        return true;
    }

    @Override
    public boolean performCancel() {
        if (MessageDialog.openQuestion(getShell(), Messages.StartupWizard_cancelWizard_title,
                Messages.StartupWizard_cancelWizard_text)) {
            // Only a yes answer lets the wizard close.
            return true;
        }
        return false;
    }

    @Override
    public boolean canFinish() {
        // Mirrors the validation in performFinish so the Finish button is enabled only when those
        // checks would pass.
        if (!contractPage.getEditor().isValid() && StringUtils.isNotBlank(contract.getCreditorId())) {
            return false;
        } else if (!ownBankAccountPage.getEditor().isValid()) {
            return false;
        }

        return true;
    }

    public DirectDebitContractPage getContractPage() {
        return contractPage;
    }

    public OwnBankAccountPage getOwnBankAccountPage() {
        return ownBankAccountPage;
    }

    public WizardDialog getDialog() {
        return dialog;
    }

    public void setDialog(CustomWizardDialog dialog) {
        this.dialog = dialog;
    }

}
