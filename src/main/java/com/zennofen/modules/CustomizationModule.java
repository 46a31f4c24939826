package com.zennofen.modules;

import com.google.inject.AbstractModule;
import com.zennofen.validation.IbanValidator;
import com.zennofen.validation.OwnBankAccountBicValidator;
import com.zennofen.validation.OwnBankAccountIbanValidatorEmptyOk;

/**
 * The points where a customer's plug-in may change the program: the plug-ins' modules override this
 * module's bindings. Here the validators of own bank accounts' IBAN and BIC and of creditors' IBANs
 * (see {@link com.zennofen.license.FeatureManager#overrideValidator(Class)}).
 */
public class CustomizationModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(OwnBankAccountIbanValidatorEmptyOk.class);
		bind(OwnBankAccountBicValidator.class);
		bind(IbanValidator.class);
	}
}
