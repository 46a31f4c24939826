package com.zennofen.validation;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Checks the BIC of the own bank account as a transaction holds it: it may be empty (then the batch's
 * own bank account is used, and SEPA payments need no BIC), otherwise it must be a valid BIC.
 */
public class OwnBankAccountBicValidator extends BicValidator {

	@Override
	public IStatus validate(final String value) {
		return StringUtils.isBlank(value) ? status(null) : super.validate(value);
	}
}
