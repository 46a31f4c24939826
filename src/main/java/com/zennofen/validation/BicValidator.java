package com.zennofen.validation;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Checks a BIC (ISO 9362, as the SEPA schemas restrict it): bank code and country in letters, a
 * location code and an optional branch code. A blank BIC is an error.
 */
public class BicValidator extends Validator<String> {

	private static final Pattern BIC = Pattern.compile("[A-Z]{6}[A-Z2-9][A-NP-Z0-9]([A-Z0-9]{3})?");

	@Override
	public IStatus validate(final String value) {
		if (StringUtils.isBlank(value)) {
			return status("The BIC is missing.");
		}
		return status(BIC.matcher(value.trim()).matches() ? null
				: String.format("%s is not a valid BIC: it must have 8 or 11 capital letters and digits (bank, country, location, branch).", value));
	}
}
