package com.zennofen.validation;

import com.google.inject.Inject;
import com.zennofen.dao.DirectDebitInitiationDao;
import com.zennofen.domain.BatchStatus;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitInitiation_;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Checks a direct debit's mandate reference (at most 35 characters of the SEPA set, no "//", no "/" at
 * either end) and its sequence type against the exported collections under the same mandate of the same
 * creditor that come before it: none may be a final or one-off collection, and after one a collection
 * cannot be a first or one-off collection.
 */
public class MandateIdSeqTpValidator extends Validator<DirectDebitInitiation> {

	private final DirectDebitInitiationDao directDebitInitiationDao;

	@Inject
	public MandateIdSeqTpValidator(final DirectDebitInitiationDao directDebitInitiationDao) {
		this.directDebitInitiationDao = directDebitInitiationDao;
	}

	@Override
	public IStatus validate(final DirectDebitInitiation ddi) {
		final String id = ddi.getMndtId();
		if (StringUtils.isBlank(id)) {
			return status("The mandate reference is missing.");
		}
		if (id.length() > 35 || !isSepaText(id) || id.contains("//") || id.startsWith("/") || id.endsWith("/")) {
			return status(String.format("%s is not a valid mandate reference: at most 35 letters, digits, spaces and / - ? : ( ) . , ' +, without // and without / at the start or end.", id));
		}
		final SequenceType1Code seqTp = ddi.getSeqTp();
		if (null == seqTp) {
			return status("The sequence type (FRST, RCUR, OOFF or FNAL) is missing.");
		}
		for (final DirectDebitInitiation earlier : directDebitInitiationDao.findByProperty(DirectDebitInitiation_.mndtId, id)) {
			if (earlier == ddi || (0 != ddi.getId() && earlier.getId() == ddi.getId()) || null == earlier.getBatch()
					|| earlier.getBatch().getStatus() != BatchStatus.EXPORTED
					|| !Objects.equals(creditorId(earlier), creditorId(ddi))
					|| (null != ddi.getReqdColltnDt() && null != earlier.getReqdColltnDt()
							&& !earlier.getReqdColltnDt().isBefore(ddi.getReqdColltnDt()))) {
				continue;
			}
			if (earlier.getSeqTp() == SequenceType1Code.FNAL || earlier.getSeqTp() == SequenceType1Code.OOFF) {
				return status(String.format("The mandate %s was ended by its %s collection of %s.", id,
						earlier.getSeqTp().value(), earlier.getReqdColltnDt()));
			}
			if (seqTp == SequenceType1Code.FRST || seqTp == SequenceType1Code.OOFF) {
				return status(String.format("The mandate %s was collected before (%s): the sequence type must be RCUR or FNAL.",
						id, earlier.getReqdColltnDt()));
			}
		}
		return status(null);
	}

	private static String creditorId(final DirectDebitInitiation ddi) {
		return StringUtils.isNotBlank(ddi.getCdtrSchmeId_Id()) || null == ddi.getBatch() ? ddi.getCdtrSchmeId_Id()
				: ddi.getBatch().getCdtrSchmeId_Id();
	}
}
