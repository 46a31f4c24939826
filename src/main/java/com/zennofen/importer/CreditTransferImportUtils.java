package com.zennofen.importer;

import com.zennofen.domain.CountryCode;
import com.zennofen.domain.CreditTransferInitiation;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Completes imported credit transfers.
 */
public final class CreditTransferImportUtils {

	private CreditTransferImportUtils() {
	}

	/**
	 * Sets the country of the creditor's bank where it is missing: the country of the bank's BIC, else of
	 * the creditor's IBAN, if it is one of the allowed countries.
	 */
	public static void fillInCreditorBankCountry(final CreditTransferInitiation cti, final Set<CountryCode> allowedCountries) {
		if (null != cti.getCdtrAgt_FinInstnId_PstlAdr_Ctry()) {
			return;
		}
		final String bic = StringUtils.deleteWhitespace(cti.getCdtrAgt_FinInstnId_BIC());
		final String iban = StringUtils.deleteWhitespace(cti.getCdtrAcct_Id_IBAN());
		final String country = StringUtils.length(bic) >= 6 ? bic.substring(4, 6)
				: StringUtils.length(iban) >= 2 ? iban.substring(0, 2) : null;
		for (final CountryCode code : allowedCountries) {
			if (code.name().equalsIgnoreCase(country)) {
				cti.setCdtrAgt_FinInstnId_PstlAdr_Ctry(code);
			}
		}
	}
}
