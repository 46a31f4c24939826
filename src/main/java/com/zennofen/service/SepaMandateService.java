package com.zennofen.service;

import static iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code.FRST;
import static iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code.RCUR;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.dao.DirectDebitContractDao;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.BatchStatus;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.DirectDebitMandateStatus;
import com.zennofen.domain.DirectDebitMandate_;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroupMembership;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The direct debit mandates and their sequence types as SEPA has them: a mandate's first collection is
 * FRST; once that is confirmed (booked, or confirmed by the user) the mandate is active and collected
 * RCUR; after a final (FNAL) or one-off (OOFF) collection it is not used again. While a FRST is exported
 * and not confirmed, the mandate waits in EXPORTED_FRST; a returned FRST leaves it new.
 */
public class SepaMandateService {

	private static final Set<DirectDebitMandateStatus> USABLE = EnumSet.of(DirectDebitMandateStatus.NEW,
			DirectDebitMandateStatus.EXPORTED_FRST, DirectDebitMandateStatus.ACTIVE);

	@Inject
	private Provider<EntityManager> em;

	@Inject
	private DirectDebitMandateDao mandateDao;

	@Inject
	private DirectDebitContractDao contractDao;

	@Inject
	private PeerBankAccountDao peerBankAccountDao;

	@Inject
	private PeerBankAccountService peerBankAccountService;

	/** Whether a mandate may still be collected under: not final, expired or revoked */
	public static boolean isUsable(final DirectDebitMandate mandate) {
		return USABLE.contains(mandate.getStatus());
	}

	/**
	 * A usable mandate of the debtor whose next collection has one of the sequence types.
	 *
	 * @param newest the one signed last rather than first
	 */
	public DirectDebitMandate findValidMandate(final PeerBankAccount debtor, final boolean newest,
			final Set<SequenceType1Code> seqTypes) {
		if (null == debtor) {
			return null;
		}
		final Comparator<DirectDebitMandate> bySignature = Comparator.comparing(DirectDebitMandate::getSignatureDate,
				Comparator.nullsFirst(Comparator.naturalOrder()));
		return mandateDao.findByProperty(DirectDebitMandate_.debtor, debtor).stream().filter(SepaMandateService::isUsable)
				.filter(m -> seqTypes.contains(m.getSeqTp())).max(newest ? bySignature : bySignature.reversed())
				.orElse(null);
	}

	/** Deletes the mandate, where it is stored; group memberships collected under it lose it */
	@Transactional
	public void deleteMandate(final DirectDebitMandate mandate) {
		final EntityManager em = this.em.get();
		final DirectDebitMandate managed = em.find(DirectDebitMandate.class, mandate.getId());
		if (null == managed) {
			return;
		}
		em.createQuery("SELECT m FROM PeerBankAccountGroupMembership m WHERE m.directDebitMandate = :mandate",
				PeerBankAccountGroupMembership.class).setParameter("mandate", managed).getResultList()
				.forEach(m -> m.setDirectDebitMandate(null));
		managed.setDebtor(null);
		em.remove(managed);
	}

	@Transactional
	public void deleteMandates(final List<DirectDebitMandate> mandates) {
		mandates.forEach(this::deleteMandate);
	}

	/**
	 * Copies reference, signature date and sequence type of each direct debit's mandate into it: the stored
	 * mandate with its reference, or else the newest usable mandate of the debtor with its IBAN.
	 */
	@Transactional
	public void updateMandates(final Collection<DirectDebitInitiation> elements, final boolean omitBic,
			final IProgressMonitor monitor) {
		for (final DirectDebitInitiation element : elements) {
			DirectDebitMandate mandate = mandateDao.getByMandateReference(element.getMndtId());
			if (null == mandate) {
				mandate = findValidMandate(peerBankAccountDao.getByIban(element.getDbtrAcct_Id_IBAN()), true,
						EnumSet.allOf(SequenceType1Code.class));
			}
			if (null != mandate) {
				element.copyMandateInformation(mandate, false, omitBic);
				em.get().merge(element);
			}
			worked(monitor);
		}
	}

	/**
	 * Stores a mandate for each direct debit without a stored one, with its reference (a new one where it has
	 * none), signature date and sequence type, its debtor from (or new in) the address book and the contract
	 * of its creditor identifier.
	 *
	 * @param exportedFrst set where a direct debit's mandate has an unconfirmed exported FRST
	 */
	@Transactional
	public void generateMandates(final Collection<DirectDebitInitiation> elements, final IProgressMonitor monitor,
			final AtomicReference<Boolean> exportedFrst) {
		for (final DirectDebitInitiation element : elements) {
			final DirectDebitMandate stored = mandateDao.getByMandateReference(element.getMndtId());
			final PeerBankAccount debtor = null == stored ? peerBankAccountService.importAccount(element) : null;
			if (null != stored && stored.getStatus() == DirectDebitMandateStatus.EXPORTED_FRST) {
				exportedFrst.set(true);
			} else if (null != debtor) {
				createMandate(element, debtor);
			}
			worked(monitor);
		}
	}

	private void createMandate(final DirectDebitInitiation element, final PeerBankAccount debtor) {
		if (StringUtils.isBlank(element.getMndtId())) {
			element.setMndtId("ZF" + UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase());
		}
		if (null == element.getDtOfSgntr()) {
			element.setDtOfSgntr(DirectDebitMandate.legacySignatureDate);
		}
		final SequenceType1Code seqTp = null == element.getSeqTp() ? FRST : element.getSeqTp();
		final DirectDebitMandate mandate = new DirectDebitMandate();
		mandate.setMandateReference(element.getMndtId());
		mandate.setSignatureDate(element.getDtOfSgntr());
		mandate.setSeqTp(seqTp);
		mandate.setStatus(seqTp == RCUR || seqTp == SequenceType1Code.FNAL ? DirectDebitMandateStatus.ACTIVE
				: DirectDebitMandateStatus.NEW);
		mandate.setDefaultAmount(element.getInstdAmt());
		mandate.setDirectDebitContract(contract(element));
		mandate.setDebtor(debtor);
		em.get().persist(mandate);
		em.get().merge(element);
	}

	/** The contract of the creditor identifier of the direct debit or its batch, or else the only one */
	private DirectDebitContract contract(final DirectDebitInitiation element) {
		final String creditorId = StringUtils.isNotBlank(element.getCdtrSchmeId_Id()) ? element.getCdtrSchmeId_Id()
				: null == element.getBatch() ? null : element.getBatch().getCdtrSchmeId_Id();
		final DirectDebitContract contract = contractDao.getByCreditorId(creditorId);
		return null == contract && contractDao.countAll() == 1 ? contractDao.findAll().get(0) : contract;
	}

	/**
	 * Moves the mandates of the direct debits from one status to another (with the sequence type the new
	 * status has) and gives the direct debits of draft batches the mandate's new sequence type.
	 */
	@Transactional
	public void updateStatus(final Collection<DirectDebitInitiation> elements, final DirectDebitMandateStatus from,
			final DirectDebitMandateStatus to, final IProgressMonitor monitor) {
		for (final DirectDebitInitiation element : elements) {
			final DirectDebitMandate mandate = mandateDao.getByMandateReference(element.getMndtId());
			if (null != mandate && mandate.getStatus() == from) {
				setStatus(mandate, to);
			}
			if (null != mandate && mandate.getStatus() == to && null != element.getBatch()
					&& element.getBatch().getStatus() == BatchStatus.DRAFT) {
				element.setSeqTp(mandate.getSeqTp());
				em.get().merge(element);
			}
			worked(monitor);
		}
	}

	/**
	 * Moves the mandates on after their direct debits were collected (exported): a FRST leaves a new mandate
	 * waiting for confirmation, a RCUR shows it active, a FNAL or OOFF ends it.
	 */
	@Transactional
	public void updateAfterCollection(final Collection<DirectDebitInitiation> elements) {
		for (final DirectDebitInitiation element : elements) {
			final DirectDebitMandate mandate = mandateDao.getByMandateReference(element.getMndtId());
			if (null == mandate || null == element.getSeqTp()) {
				continue;
			}
			switch (element.getSeqTp()) {
				case FRST -> {
					if (mandate.getStatus() == DirectDebitMandateStatus.NEW) {
						mandate.setStatus(DirectDebitMandateStatus.EXPORTED_FRST);
					}
				}
				case RCUR -> setStatus(mandate, DirectDebitMandateStatus.ACTIVE);
				default -> mandate.setStatus(DirectDebitMandateStatus.FINAL);
			}
		}
	}

	/** Sets the status and the sequence type of the next collection that goes with it */
	private static void setStatus(final DirectDebitMandate mandate, final DirectDebitMandateStatus status) {
		mandate.setStatus(status);
		if (status == DirectDebitMandateStatus.NEW) {
			mandate.setSeqTp(FRST);
		} else if (status == DirectDebitMandateStatus.ACTIVE) {
			mandate.setSeqTp(RCUR);
		}
	}

	private static void worked(final IProgressMonitor monitor) {
		if (null != monitor) {
			monitor.worked(1);
		}
	}
}
