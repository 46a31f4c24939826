package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.validation.Validator;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import java.time.LocalDate;
import java.util.List;

/**
 * Data access for direct debits.
 */
public class DirectDebitInitiationDao extends BatchElementDao<DirectDebitInitiation, DirectDebitBatch> {

	/** How many TARGET2 days after today a new direct debit is collected */
	public static final int DEFAULT_COLLECTION_DAYS = 7;

	@Inject
	public DirectDebitInitiationDao() {
		super(DirectDebitInitiation.class);
	}

	/**
	 * Sets the common defaults, a collection date seven TARGET2 days from today (not before the earliest date of
	 * any sequence type), and the sequence type and signature date of the stored mandate with the transaction's mandate reference (FRST without a mandate).
	 */
	@Override
	public void setDefaults(final DirectDebitInitiation element) {
		element.initDefaults();
		if (null == element.getReqdColltnDt()) {
			element.setReqdColltnDt(Validator.addTargetDays(LocalDate.now(), DEFAULT_COLLECTION_DAYS));
		}
		// Values already on the transaction win over those of the mandate.
		final DirectDebitMandate mandate = findMandate(element.getMndtId());
		if (null != mandate) {
			if (null == element.getSeqTp()) {
				element.setSeqTp(mandate.getSeqTp());
			}
			if (null == element.getDtOfSgntr()) {
				element.setDtOfSgntr(mandate.getSignatureDate());
			}
		}
		// FRST only when neither the transaction nor a stored mandate gives a sequence type.
		if (null == element.getSeqTp()) {
			element.setSeqTp(SequenceType1Code.FRST);
		}
	}

	private DirectDebitMandate findMandate(final String mandateReference) {
		// A null or blank reference never reaches the query.
		if (null == mandateReference || mandateReference.isBlank()) {
			return null;
		}
		final List<DirectDebitMandate> mandates = getEntityManager()
				.createQuery("SELECT m FROM DirectDebitMandate m WHERE m.mandateReference = :ref",
						DirectDebitMandate.class)
				.setParameter("ref", mandateReference).getResultList();
		// The query has no ORDER BY, so with several mandates of one reference any of them may
		// come first.
		return mandates.isEmpty() ? null : mandates.get(0);
	}
}
