package com.zennofen.service;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.ScheduledTask;
import com.zennofen.domain.ScheduledTaskFrequency;
import com.zennofen.domain.ScheduledTaskStatus;
import com.zennofen.domain.ScheduledTaskType;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plans batches as scheduled tasks and makes the batches of tasks: a direct debit or credit transfer batch
 * for the task's own bank account from the task's group, dated the task's execution date.
 */
public class ScheduledTaskService {

	/** How far ahead planned tasks count as upcoming */
	public static final Period UPCOMING = Period.ofMonths(1);

	@Inject
	private Provider<EntityManager> em;

	@Inject
	private DirectDebitBatchService directDebitBatchService;

	@Inject
	private CreditTransferBatchService creditTransferBatchService;

	/** Stores the given number of planned tasks, the first on the start date, the next each a period later */
	@Transactional
	public void schedule(final PeerBankAccountGroup group, final OwnBankAccount ownBankAccount,
			final ScheduledTaskType type, final ScheduledTaskFrequency frequency, final LocalDate startDate,
			final int numberOfRepeats) {
		final EntityManager em = this.em.get();
		for (int i = 0; i < numberOfRepeats; i++) {
			final ScheduledTask task = new ScheduledTask();
			task.setGroup(em.find(PeerBankAccountGroup.class, group.getId()));
			task.setOwnBankAccount(em.find(OwnBankAccount.class, ownBankAccount.getId()));
			task.setScheduledTaskType(type);
			task.setExecutionDate(startDate.plus(frequency.getPeriod().multipliedBy(i)));
			em.persist(task);
		}
	}

	/** Makes the batch of each task; the tasks refer to their batches and are done */
	@Transactional
	public void createBatch(final List<ScheduledTask> tasks) {
		for (final ScheduledTask scheduledTask : tasks) {
			final ScheduledTask task = em.get().merge(scheduledTask);
			final BatchService<?, ?> service = task.getScheduledTaskType() == ScheduledTaskType.CT
					? creditTransferBatchService : directDebitBatchService;
			task.setBatch(service.createBatch(task.getOwnBankAccount(), task.getGroup(), task.getExecutionDate(),
					new AtomicReference<>(false)));
			task.setScheduledTaskStatus(ScheduledTaskStatus.DONE);
		}
	}

	/** The number of planned tasks due within {@link #UPCOMING} (or overdue) */
	public Long getUpcomingScheduledTaskCount() {
		return em.get().createQuery("SELECT COUNT(t) FROM ScheduledTask t WHERE t.scheduledTaskStatus = :planned"
				+ " AND t.executionDate <= :end", Long.class).setParameter("planned", ScheduledTaskStatus.PLANNED)
				.setParameter("end", LocalDate.now().plus(UPCOMING)).getSingleResult();
	}
}
