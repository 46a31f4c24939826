package com.zennofen.validation;

import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;

import java.time.LocalDate;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Checks a credit transfer: own bank account, creditor (an IBAN as the creditor IBAN validator takes
 * it, or where allowed another account number with the BIC of its bank), amount in an allowed currency,
 * category purpose, charge bearer, priority and texts. Strict validation adds that the execution date
 * is not before the next TARGET2 day, and the SEPA character set.
 */
public class CreditTransferInitiationValidator extends TransactionValidator<CreditTransferInitiation> {

	private static final Set<String> CHARGE_BEARERS = Set.of("SLEV", "SHAR", "DEBT", "CRED");

	private final IbanValidator creditorIbanValidator;
	private final Set<Currency> allowedCurrencies;
	private final Set<String> allowedCategoryPurposeCodes;
	private final boolean allowBankAccountOnly;

	public CreditTransferInitiationValidator(final OwnBankAccountDao ownBankAccountDao, final PeerBankAccountDao peerBankAccountDao,
			final IbanValidator ownIbanValidator, final BicValidator ownBicValidator, final IbanValidator creditorIbanValidator,
			final Set<Currency> allowedCurrencies, final Set<String> allowedCategoryPurposeCodes, final boolean uniqueId,
			final boolean allowBankAccountOnly) {
		super(ownBankAccountDao, peerBankAccountDao, ownIbanValidator, ownBicValidator, uniqueId);
		this.creditorIbanValidator = creditorIbanValidator;
		this.allowedCurrencies = allowedCurrencies;
		this.allowedCategoryPurposeCodes = allowedCategoryPurposeCodes;
		this.allowBankAccountOnly = allowBankAccountOnly;
	}

	@Override
	public IStatus validate(final CreditTransferInitiation cti) {
		return status(findProblem(cti));
	}

	private String findProblem(final CreditTransferInitiation cti) {
		String p;
		if (null != (p = ownAccountProblem(cti.getDbtrAcct_Id_IBAN(), cti.getDbtrAgt_FinInstnId_BIC(),
				null == cti.getBatch() ? null : cti.getBatch().getAcct_Id_IBAN()))) {
			return p;
		}
		final boolean accountOnly = allowBankAccountOnly && StringUtils.isBlank(cti.getCdtrAcct_Id_IBAN())
				&& StringUtils.isNotBlank(cti.getCdtrAcct_Id_Othr_Id());
		if (accountOnly && StringUtils.isBlank(cti.getCdtrAgt_FinInstnId_BIC())) {
			return "A payment to an account without IBAN needs the BIC of the creditor's bank.";
		}
		if (null != (p = partyProblem("creditor", cti.getCdtr_Nm(), IbanValidator.normalize(cti.getCdtrAcct_Id_IBAN()),
				accountOnly ? null : creditorIbanValidator, cti.getCdtrAgt_FinInstnId_BIC()))) {
			return p;
		}
		if (null != (p = amountProblem(cti, allowedCurrencies)) || null != (p = textProblem(cti))) {
			return p;
		}
		if (StringUtils.isNotBlank(cti.getCtgyPurp_Cd()) && !allowedCategoryPurposeCodes.contains(cti.getCtgyPurp_Cd().trim())) {
			return String.format("The category purpose %s is not possible.", cti.getCtgyPurp_Cd());
		}
		if (StringUtils.isNotBlank(cti.getChrgBr()) && !CHARGE_BEARERS.contains(cti.getChrgBr().trim())) {
			return String.format("The charge bearer %s is not one of SLEV, SHAR, DEBT and CRED.", cti.getChrgBr());
		}
		if (StringUtils.isNotBlank(cti.getInstrPrty()) && !Set.of("NORM", "HIGH").contains(cti.getInstrPrty().trim())) {
			return String.format("The priority %s is not NORM or HIGH.", cti.getInstrPrty());
		}
		if (null == cti.getReqdExctnDt()) {
			return "The execution date is missing.";
		}
		final LocalDate earliest = getNextPossibleDate(cti);
		if (isStrictValidation() && cti.getReqdExctnDt().isBefore(earliest)) {
			return String.format("The execution date %s is too early: the earliest possible date is %s.", cti.getReqdExctnDt(), earliest);
		}
		return null;
	}

	/** The earliest execution date of a credit transfer handed in today: today, or the next TARGET2 day */
	public LocalDate getNextPossibleDate(final CreditTransferInitiation cti) {
		return addTargetDays(LocalDate.now(), 0);
	}
}
