package com.zennofen.validation;

import com.zennofen.domain.IScheduledTask;
import com.zennofen.domain.ScheduledTask;
import com.zennofen.domain.ScheduledTaskStatus;
import com.zennofen.domain.ScheduledTaskTemplate;
import com.zennofen.domain.ScheduledTaskType;

import java.time.LocalDate;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks a scheduled task or the template of new ones: a group used for the kind of batch, an own bank
 * account (with a direct debit contract for direct debits), and the dates: a planned task not in the
 * past, a template with a start date, a frequency and at least one task.
 */
public class ScheduledTaskValidator extends Validator<IScheduledTask> {

	@Override
	public IStatus validate(final IScheduledTask task) {
		return status(findProblem(task));
	}

	/**
	 * The first problem found is the one reported, and null means none. Type, group and account
	 * come first because the later checks dereference them.
	 */
	private static String findProblem(final IScheduledTask task) {
		if (null == task.getScheduledTaskType()) {
			return "Choose the kind of batch.";
		}
		if (null == task.getGroup()) {
			return "Choose a group.";
		}
		if (null == task.getOwnBankAccount()) {
			return "Choose an own bank account.";
		}
		final boolean directDebit = task.getScheduledTaskType() == ScheduledTaskType.DD;
		if (directDebit ? !task.getGroup().isUseInDirectDebit() : !task.getGroup().isUseInCreditTransfer()) {
			return String.format("The group %s is not used for %s.", task.getGroup().getName(),
					directDebit ? "direct debits" : "credit transfers");
		}
		if (directDebit && null == task.getOwnBankAccount().getDirectDebitContract()) {
			return String.format("The own bank account %s has no direct debit contract.", task.getOwnBankAccount().getIban());
		}
		if (task instanceof ScheduledTask scheduledTask) {
			if (null == scheduledTask.getExecutionDate()) {
				return "The execution date is missing.";
			}
			// Only planned tasks must not lie in the past, and today is allowed. "Today" is taken
			// in the system's default time zone.
			if (scheduledTask.getScheduledTaskStatus() == ScheduledTaskStatus.PLANNED
					&& scheduledTask.getExecutionDate().isBefore(LocalDate.now())) {
				return "The execution date lies in the past.";
			}
		}
		if (task instanceof ScheduledTaskTemplate template) {
			if (null == template.getStartDate() || null == template.getFrequency()) {
				return "The start date and the frequency are needed.";
			}
			if (template.getNumberOfRepeats() < 1) {
				return "At least one task must be planned.";
			}
		}
		return null;
	}
}
