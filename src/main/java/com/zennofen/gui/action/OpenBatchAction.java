/*
 * Opens the batch editor for the batch that a selected credit transfer or direct debit belongs to.
 * For either kind it asks the feature manager which own-account IBAN and BIC validator classes to
 * use, instantiates them through their no-argument constructors, builds the matching initiation
 * validator from controller DAOs and injector-supplied settings, and opens a modal BatchDialog on
 * the transaction's batch. Items of any other type do nothing.
 */
package com.zennofen.gui.action;

import com.zennofen.controller.Controller;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.DirectDebitInitiationDao;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.gui.batcheditor.BatchDialog;
import com.zennofen.license.FeatureManager;
import com.zennofen.service.IbanBicConverterImpl;
import com.zennofen.validation.BicValidator;
import com.zennofen.validation.CreditTransferInitiationValidator;
import com.zennofen.validation.DirectDebitInitiationValidator;
import com.zennofen.validation.IbanValidator;
import com.zennofen.validation.MandateIdSeqTpValidator;
import com.zennofen.validation.OwnBankAccountBicValidator;
import com.zennofen.validation.OwnBankAccountIbanValidatorEmptyOk;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Shell;

public class OpenBatchAction implements Action<Object> {
	private final Controller controller;

	public OpenBatchAction(Controller controller) {
		this.controller= controller;
	}

	@Override
	public void perform(Shell shell, Object tx) {
		// instanceof is false for null, so a null item or any other type falls through both
		// branches and nothing opens.
		if(tx instanceof CreditTransferInitiation) {
			CreditTransferInitiation ctx= (CreditTransferInitiation) tx;
			
			if(null != ctx) {
				IbanValidator obaIbanValidator;
				try {
					// The feature manager is given the default validator class and returns the
					// class to instantiate; that class needs an accessible no-argument
					// constructor.
					Class<IbanValidator> clazz= controller.getFeatureManager().overrideValidator(
							OwnBankAccountIbanValidatorEmptyOk.class);
					obaIbanValidator= clazz.getDeclaredConstructor().newInstance();
				} catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
						InvocationTargetException ex) {
					// If reflection fails, the action ends without opening the dialog and without
					// any message to the user.
					return;
				}

				BicValidator obaBicValidator;
				try {
					Class<BicValidator> clazz= controller.getFeatureManager().overrideValidator(
							OwnBankAccountBicValidator.class);
					obaBicValidator= clazz.getDeclaredConstructor().newInstance();
				} catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
						InvocationTargetException ex) {
					return;
				}
				
				// Allowed currencies and category purpose codes are copied into new HashSets, so
				// the validator works on its own sets; the remaining settings are read from the
				// injector's FeatureManager at this moment.
				CreditTransferInitiationValidator validator= new CreditTransferInitiationValidator(
						controller.getOwnBankAccountDao(), controller.getPeerBankAccountDao(),
						obaIbanValidator, obaBicValidator,
						controller.getInjector().getInstance(FeatureManager.class).getCreditTransferCdtrIbanValidator(),
						new HashSet<>(controller.getInjector().getInstance(FeatureManager.class).
								getAllowedCurrencies()),
						new HashSet<>(controller.getInjector().
								getInstance(FeatureManager.class).getAllowedCategoryPurposeCodes()),
						controller.getInjector().getInstance(FeatureManager.class).isUniqueId(),
						controller.getInjector().getInstance(FeatureManager.class).isAllowBankAccountOnly());

				BatchDialog<CreditTransferBatch, CreditTransferInitiation> batchDlg=
						new BatchDialog<CreditTransferBatch, CreditTransferInitiation>(shell,
								controller.getCreditTransferBatchDao(),
								controller.getCreditTransferInitiationDao(),
								CreditTransferInitiation.class, CreditTransferBatch.class,
								validator, null);
				batchDlg.setController(controller);
				batchDlg.setBatch(new AtomicReference<>(ctx.
						getBatch()));
				// With blocking on, open() runs its own event loop and returns only after the
				// dialog closes, so perform returns once editing is over.
				batchDlg.setBlockOnOpen(true);
				batchDlg.open();
			}
		}
		else if(tx instanceof DirectDebitInitiation) {
			// Same steps as the credit transfer branch, with direct debit DAOs and validator.
			DirectDebitInitiation dtx= (DirectDebitInitiation) tx;

			if(null != dtx) {
				IbanValidator obaIbanValidator;
				try {
					Class<IbanValidator> clazz= controller.getFeatureManager().overrideValidator(
							OwnBankAccountIbanValidatorEmptyOk.class);
					obaIbanValidator= clazz.getDeclaredConstructor().newInstance();
				} catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
						InvocationTargetException ex) {
					return;
				}

				BicValidator obaBicValidator;
				try {
					Class<BicValidator> clazz= controller.getFeatureManager().overrideValidator(
							OwnBankAccountBicValidator.class);
					obaBicValidator= clazz.getDeclaredConstructor().newInstance();
				} catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
						InvocationTargetException ex) {
					return;
				}

				// Besides the shared account validators, this validator takes the direct debit
				// initiation DAO, the mandate and sequence-type validator, the IBAN-to-BIC
				// converter, the allowed mandate types and the always-allow-COR1 setting as read
				// now.
				DirectDebitInitiationValidator validator= new DirectDebitInitiationValidator(
						controller.getOwnBankAccountDao(), controller.getPeerBankAccountDao(),
						controller.getInjector().getInstance(DirectDebitInitiationDao.class),
						obaIbanValidator, obaBicValidator,
						controller.getInjector().getInstance(MandateIdSeqTpValidator.class),
						controller.getInjector().getInstance(IbanBicConverterImpl.class),
						controller.getInjector().getInstance(FeatureManager.class).
								getAllowedMandateTypes(),
						controller.getInjector().getInstance(ApplicationSettingsDao.class).
								getApplicationSettings().isAlwaysAllowCOR1(),
							controller.getInjector().getInstance(FeatureManager.class).isUniqueId());

				BatchDialog<DirectDebitBatch, DirectDebitInitiation> batchDlg=
						new BatchDialog<DirectDebitBatch, DirectDebitInitiation>(shell,
								controller.getDirectDebitBatchDao(),
								controller.getDirectDebitInitiationDao(),
								DirectDebitInitiation.class, DirectDebitBatch.class,
								validator, null);
				batchDlg.setController(controller);
				batchDlg.setBatch(new AtomicReference<>(dtx.
						getBatch()));
				batchDlg.setBlockOnOpen(true);
				batchDlg.open();
			}
		}
	}
}
