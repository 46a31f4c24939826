package com.zennofen.service;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.ScheduledTask;
import com.zennofen.domain.ScheduledTaskStatus;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Removes own bank accounts, minding the scheduled tasks that make batches for them.
 */
public class OwnBankAccountService {

	public enum RemoveOwnBankAccountsResult {
		REMOVED,
		/** Nothing was removed: planned scheduled tasks use an account */
		HAS_SCHEDULED_TASKS
	}

	@Inject
	private Provider<EntityManager> em;

	/**
	 * Removes the accounts unless planned scheduled tasks use them; with force anyway, the tasks then being
	 * left without an own bank account.
	 */
	@Transactional
	public RemoveOwnBankAccountsResult removeOwnBankAccounts(final List<OwnBankAccount> accounts, final boolean force) {
		final EntityManager em = this.em.get();
		final List<OwnBankAccount> managed = accounts.stream().map(a -> em.find(OwnBankAccount.class, a.getId()))
				.filter(Objects::nonNull).collect(Collectors.toList());
		if (managed.isEmpty()) {
			return RemoveOwnBankAccountsResult.REMOVED;
		}
		final List<ScheduledTask> tasks = em
				.createQuery("SELECT t FROM ScheduledTask t WHERE t.ownBankAccount IN :accounts", ScheduledTask.class)
				.setParameter("accounts", managed).getResultList();
		if (!force && tasks.stream().anyMatch(t -> t.getScheduledTaskStatus() == ScheduledTaskStatus.PLANNED)) {
			return RemoveOwnBankAccountsResult.HAS_SCHEDULED_TASKS;
		}
		tasks.forEach(t -> t.setOwnBankAccount(null));
		managed.forEach(em::remove);
		return RemoveOwnBankAccountsResult.REMOVED;
	}
}
