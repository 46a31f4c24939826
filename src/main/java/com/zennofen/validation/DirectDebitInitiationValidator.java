package com.zennofen.validation;

import com.zennofen.dao.DirectDebitInitiationDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitInitiation_;
import com.zennofen.service.IbanBicConverter;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Checks a SEPA direct debit: own bank account and creditor identifier, debtor, mandate and sequence
 * type, mandate type (COR1 only where the debtor's bank collects it, unless always allowed), amendment,
 * amount in euro, texts and a unique end-to-end identification. Strict validation adds the lead time
 * of the collection date, the SEPA character set and that a Dutch IBAN's BIC is its bank's.
 */
public class DirectDebitInitiationValidator extends TransactionValidator<DirectDebitInitiation> {

	/** The countries whose banks collect COR1 direct debits */
	private static final Set<String> COR1_COUNTRIES = Set.of("AT", "DE", "ES");

	private final DirectDebitInitiationDao directDebitInitiationDao;
	private final MandateIdSeqTpValidator mandateIdSeqTpValidator;
	private final IbanBicConverter ibanBicConverter;
	private final Collection<String> allowedMandateTypes;
	private final boolean alwaysAllowCOR1;

	public DirectDebitInitiationValidator(final OwnBankAccountDao ownBankAccountDao, final PeerBankAccountDao peerBankAccountDao,
			final DirectDebitInitiationDao directDebitInitiationDao, final IbanValidator ownIbanValidator,
			final BicValidator ownBicValidator, final MandateIdSeqTpValidator mandateIdSeqTpValidator,
			final IbanBicConverter ibanBicConverter, final Collection<String> allowedMandateTypes,
			final boolean alwaysAllowCOR1, final boolean uniqueId) {
		super(ownBankAccountDao, peerBankAccountDao, ownIbanValidator, ownBicValidator, uniqueId);
		this.directDebitInitiationDao = directDebitInitiationDao;
		this.mandateIdSeqTpValidator = mandateIdSeqTpValidator;
		this.ibanBicConverter = ibanBicConverter;
		this.allowedMandateTypes = allowedMandateTypes;
		this.alwaysAllowCOR1 = alwaysAllowCOR1;
	}

	@Override
	public IStatus validate(final DirectDebitInitiation ddi) {
		return status(findProblem(ddi));
	}

	private String findProblem(final DirectDebitInitiation ddi) {
		String p;
		if (null != (p = ownAccountProblem(ddi.getCdtrAcct_Id_IBAN(), ddi.getCdtrAgt_FinInstnId_BIC(),
				null == ddi.getBatch() ? null : ddi.getBatch().getAcct_Id_IBAN()))) {
			return p;
		}
		final String creditorId = StringUtils.isNotBlank(ddi.getCdtrSchmeId_Id()) || null == ddi.getBatch()
				? ddi.getCdtrSchmeId_Id() : ddi.getBatch().getCdtrSchmeId_Id();
		if (StringUtils.isBlank(creditorId)) {
			return "The creditor identifier is missing.";
		}
		if (!isValidCreditorId(creditorId)) {
			return String.format("%s is not a valid creditor identifier.", creditorId);
		}
		final String iban = IbanValidator.normalize(ddi.getDbtrAcct_Id_IBAN());
		final String bic = ddi.getDbtrAgt_FinInstnId_BIC();
		if (null != (p = partyProblem("debtor", ddi.getDbtr_Nm(), iban, new IbanValidator(), bic))) {
			return p;
		}
		final String bankBic = ibanBicConverter.getBic(iban);
		if (isStrictValidation() && StringUtils.isNotBlank(bic) && null != bankBic
				&& !bic.trim().startsWith(bankBic.substring(0, 6))) {
			return String.format("%s is not the BIC of the bank of %s (%s).", bic, iban, bankBic);
		}
		if (null != (p = problem(mandateIdSeqTpValidator.validate(ddi)))) {
			return p;
		}
		if (null == ddi.getDtOfSgntr()) {
			return "The date of signature of the mandate is missing.";
		}
		if (ddi.getDtOfSgntr().isAfter(LocalDate.now())) {
			return "The date of signature of the mandate lies in the future.";
		}
		final String type = mandateType(ddi);
		if (!allowedMandateTypes.contains(type)) {
			return String.format("The mandate type %s is not possible (possible: %s).", type, String.join(", ", allowedMandateTypes));
		}
		if ("COR1".equals(type) && !alwaysAllowCOR1 && !COR1_COUNTRIES.contains(iban.substring(0, 2))) {
			return String.format("The bank of %s does not collect COR1 direct debits.", iban);
		}
		if (null != (p = amendmentProblem(ddi))) {
			return p;
		}
		if (null != (p = amountProblem(ddi, Set.of(Currency.EUR))) || null != (p = textProblem(ddi))) {
			return p;
		}
		if (null == ddi.getReqdColltnDt()) {
			return "The collection date is missing.";
		}
		final LocalDate earliest = getNextPossibleDate(ddi, new AtomicReference<>());
		if (isStrictValidation() && ddi.getReqdColltnDt().isBefore(earliest)) {
			return String.format("The collection date %s is too early: the earliest possible date is %s.", ddi.getReqdColltnDt(), earliest);
		}
		if (StringUtils.isNotBlank(ddi.getEndToEndId()) && directDebitInitiationDao
				.findByProperty(DirectDebitInitiation_.endToEndId, ddi.getEndToEndId()).stream()
				.anyMatch(other -> other != ddi && other.getId() != ddi.getId())) {
			return String.format("The end-to-end identification %s is used by another direct debit.", ddi.getEndToEndId());
		}
		return null;
	}

	private static String amendmentProblem(final DirectDebitInitiation ddi) {
		if (!ddi.isAmdmntInd()) {
			return null;
		}
		if (StringUtils.isAllBlank(ddi.getOrgnlMndtId(), ddi.getOrgnlCdtrSchmeId_Id(), ddi.getOrgnlCdtrSchmeId_Nm(),
				ddi.getOrgnlDbtrAcct_Id_IBAN()) && !ddi.isOrgnlDbtrAgt_SMNDA()) {
			return "The mandate is marked as amended, but what was amended is missing.";
		}
		if (StringUtils.isNotBlank(ddi.getOrgnlDbtrAcct_Id_IBAN()) && !IbanValidator.isValid(ddi.getOrgnlDbtrAcct_Id_IBAN())) {
			return String.format("The original debtor IBAN %s is not valid.", ddi.getOrgnlDbtrAcct_Id_IBAN());
		}
		if (StringUtils.isNotBlank(ddi.getOrgnlCdtrSchmeId_Id()) && !isValidCreditorId(ddi.getOrgnlCdtrSchmeId_Id())) {
			return String.format("The original creditor identifier %s is not valid.", ddi.getOrgnlCdtrSchmeId_Id());
		}
		if (ddi.isOrgnlDbtrAgt_SMNDA() && ddi.getSeqTp() != SequenceType1Code.FRST) {
			return "After the debtor changed bank (SMNDA) the sequence type must be FRST.";
		}
		return null;
	}

	/**
	 * The earliest collection date of a direct debit handed in today: COR1 and B2B one TARGET2 day ahead,
	 * CORE five days for first and one-off collections and two for recurring and final ones.
	 *
	 * @param daysMinimum receives the number of TARGET2 days
	 */
	public LocalDate getNextPossibleDate(final DirectDebitInitiation ddi, final AtomicReference<Integer> daysMinimum) {
		final String type = mandateType(ddi);
		final int days = "COR1".equals(type) || "B2B".equals(type) ? 1
				: ddi.getSeqTp() == SequenceType1Code.FRST || ddi.getSeqTp() == SequenceType1Code.OOFF ? 5 : 2;
		daysMinimum.set(days);
		return addTargetDays(LocalDate.now(), days);
	}

	private static String mandateType(final DirectDebitInitiation ddi) {
		return StringUtils.isBlank(ddi.getLclInstrm_Cd()) ? "CORE" : ddi.getLclInstrm_Cd().trim();
	}

	/**
	 * Whether the text is a SEPA creditor identifier: country, check digits, a business code of three
	 * letters or digits and the national identifier, whose check digits (MOD 97-10, as of IBANs) leave
	 * out the business code.
	 */
	public static boolean isValidCreditorId(final String creditorId) {
		final String id = IbanValidator.normalize(creditorId);
		return id.length() <= 35 && id.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{3}[A-Z0-9]+")
				&& IbanValidator.mod97(id.substring(7) + id.substring(0, 4)) == 1;
	}
}
