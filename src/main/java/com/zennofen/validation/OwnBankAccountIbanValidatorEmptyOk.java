package com.zennofen.validation;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Checks the own bank account's IBAN as a transaction holds it: it may be empty (then the batch's own
 * bank account is used), otherwise it must be a valid IBAN.
 */
public class OwnBankAccountIbanValidatorEmptyOk extends IbanValidator {

	@Override
	public IStatus validate(final String value) {
		return StringUtils.isBlank(value) ? status(null) : super.validate(value);
	}
}
