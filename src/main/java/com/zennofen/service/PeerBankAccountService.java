package com.zennofen.service;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.BatchElement;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.PeerBankAccountGroupMembership;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

/**
 * The address book side of transactions and groups: taking a transaction's other party into the address
 * book and its group, moving members between groups, the groups' totals and the transaction history.
 */
public class PeerBankAccountService {

	@Inject
	private Provider<EntityManager> em;

	@Inject
	private PeerBankAccountDao peerBankAccountDao;

	@Inject
	private DirectDebitMandateDao mandateDao;

	@Inject
	private DirectDebitBatchService directDebitBatchService;

	@Inject
	private CreditTransferBatchService creditTransferBatchService;

	/** The amounts of a group's members summed per currency, for direct debits and credit transfers apart */
	public static class TotalGroupAmounts {

		private final Map<Currency, BigDecimal> dbtAmounts;

		private final Map<Currency, BigDecimal> cdtAmounts;

		public TotalGroupAmounts(final Map<Currency, BigDecimal> dbtAmounts, final Map<Currency, BigDecimal> cdtAmounts) {
			this.dbtAmounts = dbtAmounts;
			this.cdtAmounts = cdtAmounts;
		}

		/** What the direct debits collect from the members */
		public Map<Currency, BigDecimal> getDbtAmounts() {
			return dbtAmounts;
		}

		/** What the credit transfers pay the members */
		public Map<Currency, BigDecimal> getCdtAmounts() {
			return cdtAmounts;
		}
	}

	public TotalGroupAmounts getTotalAmountsForGroup(final Collection<PeerBankAccountGroupMembership> memberships) {
		return new TotalGroupAmounts(
				BatchService.sum(memberships, PeerBankAccountGroupMembership::getDirectDebitCurrency,
						PeerBankAccountGroupMembership::getDirectDebitAmount),
				BatchService.sum(memberships, PeerBankAccountGroupMembership::getCreditTransferCurrency,
						PeerBankAccountGroupMembership::getCreditTransferAmount));
	}

	/** The address book entry of the transaction's other party, made from the transaction where there is none */
	public PeerBankAccount importAccount(final BatchElement<?> element) {
		return element instanceof DirectDebitInitiation ddi ? directDebitBatchService.importPeer(ddi)
				: creditTransferBatchService.importPeer((CreditTransferInitiation) element);
	}

	/**
	 * Makes the other parties of the transactions, as found in the address book, members of the group with
	 * the transactions' amounts, remittance information and (for direct debits) mandates.
	 *
	 * @param insertDuplicates whether an account already in the group gets another membership
	 * @param nrAdded          counts the new memberships
	 * @param nrAlreadyInGroup counts the transactions left out for an account already in the group
	 * @param nrNotAdded       counts the transactions left out for an account missing in the address book
	 */
	@Transactional
	public void importTransactionIntoGroup(final PeerBankAccountGroup group,
			final Collection<? extends BatchElement<?>> elements, final boolean insertDuplicates,
			final AtomicReference<Long> nrAdded, final AtomicReference<Long> nrAlreadyInGroup,
			final AtomicReference<Long> nrNotAdded) {
		final EntityManager em = this.em.get();
		final PeerBankAccountGroup managed = em.find(PeerBankAccountGroup.class, group.getId());
		for (final BatchElement<?> element : elements) {
			final PeerBankAccount account = peerBankAccountDao.getByIban(element instanceof DirectDebitInitiation ddi
					? ddi.getDbtrAcct_Id_IBAN() : ((CreditTransferInitiation) element).getCdtrAcct_Id_IBAN());
			if (null == account) {
				nrNotAdded.updateAndGet(n -> n + 1);
				continue;
			}
			if (!insertDuplicates && managed.getGroupMemberships().stream()
					.anyMatch(m -> m.getPeerBankAccount().getId() == account.getId())) {
				nrAlreadyInGroup.updateAndGet(n -> n + 1);
				continue;
			}
			final PeerBankAccountGroupMembership membership = new PeerBankAccountGroupMembership();
			membership.setPeerBankAccount(account);
			membership.setPeerBankAccountGroup(managed);
			final Currency currency = Objects.requireNonNullElse(element.getInstdAmt_Ccy(), Currency.EUR);
			if (element instanceof DirectDebitInitiation ddi) {
				membership.setDirectDebitAmount(ddi.getInstdAmt());
				membership.setDirectDebitCurrency(currency);
				membership.setDirectDebitRemittanceInformation(ddi.getRmtInf_Ustrd());
				membership.setDirectDebitMandate(mandateDao.getByMandateReference(ddi.getMndtId()));
			} else {
				final CreditTransferInitiation cti = (CreditTransferInitiation) element;
				membership.setCreditTransferAmount(cti.getInstdAmt());
				membership.setCreditTransferCurrency(currency);
				membership.setCreditTransferRemittanceInformation(cti.getRmtInf_Ustrd());
			}
			em.persist(membership);
			managed.getGroupMemberships().add(membership);
			account.getGroupMemberships().add(membership);
			nrAdded.updateAndGet(n -> n + 1);
		}
	}

	@Transactional
	public void mergeMemberships(final List<PeerBankAccountGroupMembership> memberships) {
		memberships.forEach(em.get()::merge);
	}

	/** Moves the membership out of its group into the given one */
	@Transactional
	public void moveMembershipsToGroup(final PeerBankAccountGroup group, final PeerBankAccountGroupMembership membership) {
		final PeerBankAccountGroupMembership managed = em.get().merge(membership);
		managed.getPeerBankAccountGroup().getGroupMemberships().remove(managed);
		final PeerBankAccountGroup target = em.get().find(PeerBankAccountGroup.class, group.getId());
		managed.setPeerBankAccountGroup(target);
		target.getGroupMemberships().add(managed);
	}

	/**
	 * Rebuilds the transaction history of the accounts from the stored transactions with their IBANs, one
	 * account at a time.
	 *
	 * @param worked told of each account done; may stop the rebuild by throwing
	 */
	public void rebuildHistory(final List<PeerBankAccount> accounts, final IntConsumer worked) {
		for (final PeerBankAccount account : accounts) {
			rebuildHistory(account);
			worked.accept(1);
		}
	}

	@Transactional
	protected void rebuildHistory(final PeerBankAccount account) {
		final PeerBankAccount managed = em.get().find(PeerBankAccount.class, account.getId());
		if (null != managed) {
			directDebitBatchService.rebuildHistory(managed);
			creditTransferBatchService.rebuildHistory(managed);
		}
	}
}
