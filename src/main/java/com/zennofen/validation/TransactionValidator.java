package com.zennofen.validation;

import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.AbstractBatchElement;
import com.zennofen.domain.Currency;

import java.math.BigDecimal;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * What the validators of direct debits and credit transfers share: the checks of the own bank account,
 * of the other party (name, IBAN, BIC, and with unique ids its place in the address book), of the
 * amount and of the texts.
 */
public abstract class TransactionValidator<T extends AbstractBatchElement> extends Validator<T> {

	private static final BigDecimal MAX_AMOUNT = new BigDecimal("999999999.99");

	private final OwnBankAccountDao ownBankAccountDao;
	private final PeerBankAccountDao peerBankAccountDao;
	private final IbanValidator ownIbanValidator;
	private final BicValidator ownBicValidator;
	private final boolean uniqueId;

	protected TransactionValidator(final OwnBankAccountDao ownBankAccountDao, final PeerBankAccountDao peerBankAccountDao,
			final IbanValidator ownIbanValidator, final BicValidator ownBicValidator, final boolean uniqueId) {
		this.ownBankAccountDao = ownBankAccountDao;
		this.peerBankAccountDao = peerBankAccountDao;
		this.ownIbanValidator = ownIbanValidator;
		this.ownBicValidator = ownBicValidator;
		this.uniqueId = uniqueId;
	}

	/** The own bank account: the transaction's IBAN (if any) must be an own account, else the batch needs one */
	protected String ownAccountProblem(final String iban, final String bic, final String batchIban) {
		String p = problem(ownIbanValidator.validate(iban));
		if (null != p) {
			return "Own bank account: " + p;
		}
		if (StringUtils.isBlank(iban) && StringUtils.isBlank(batchIban)) {
			return "The batch has no own bank account.";
		}
		if (StringUtils.isNotBlank(iban) && null == ownBankAccountDao.getByIban(iban)) {
			return String.format("%s is not one of your own bank accounts.", iban);
		}
		p = problem(ownBicValidator.validate(bic));
		return null == p ? null : "Own bank account: " + p;
	}

	/**
	 * The other party: a name (strict: at most 70 SEPA characters), a valid IBAN (unless the IBAN validator
	 * is null), a valid BIC if any.
	 */
	protected String partyProblem(final String role, final String name, final String iban,
			final IbanValidator ibanValidator, final String bic) {
		if (StringUtils.isBlank(name)) {
			return String.format("The name of the %s is missing.", role);
		}
		if (isStrictValidation() && (name.length() > 70 || !isSepaText(name))) {
			return String.format("The name of the %s must have at most 70 characters of the SEPA character set (letters, digits, spaces and / - ? : ( ) . , ' +).", role);
		}
		String p = null == ibanValidator ? null : problem(ibanValidator.validate(iban));
		if (null == p && StringUtils.isNotBlank(bic)) {
			p = problem(new BicValidator().validate(bic));
		}
		if (null != p) {
			return StringUtils.capitalize(role) + ": " + p;
		}
		if (uniqueId && StringUtils.isNotBlank(iban) && null == peerBankAccountDao.getByIban(iban)) {
			return String.format("%s is not in the address book.", iban);
		}
		return null;
	}

	/** The amount: more than zero, less than a billion, in one of the currencies */
	protected String amountProblem(final T element, final Set<Currency> currencies) {
		final BigDecimal amount = element.getInstdAmt();
		if (null == amount) {
			return "The amount is missing.";
		}
		if (amount.signum() <= 0 || element.getInstdAmtRounded().signum() <= 0) {
			return "The amount must be more than zero.";
		}
		if (amount.compareTo(MAX_AMOUNT) > 0) {
			return "The amount must be less than 1,000,000,000.";
		}
		final Currency currency = null == element.getInstdAmt_Ccy() ? Currency.EUR : element.getInstdAmt_Ccy();
		return currencies.contains(currency) ? null : String.format("Payments in %s are not possible.", currency);
	}

	/** The identification and texts: lengths, and strict: the SEPA character set */
	protected String textProblem(final T element) {
		if (null != element.getEndToEndId() && element.getEndToEndId().length() > 35) {
			return "The end-to-end identification is longer than 35 characters.";
		}
		if (null != element.getRmtInf_Ustrd() && element.getRmtInf_Ustrd().length() > 140) {
			return "The description is longer than 140 characters.";
		}
		if (isStrictValidation() && !(isSepaText(element.getRmtInf_Ustrd()) && isSepaText(element.getEndToEndId())
				&& isSepaText(element.getUltmtCdtr_Nm()) && isSepaText(element.getUltmtDbtr_Nm()))) {
			return "The description, end-to-end identification and ultimate party names may only hold letters, digits, spaces and / - ? : ( ) . , ' +.";
		}
		return null;
	}
}
