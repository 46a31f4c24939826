/*
 * Data access for scheduled tasks, adding nothing to GenericDao beyond naming the entity class.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.ScheduledTask;

public class ScheduledTaskDao extends GenericDao<ScheduledTask> {

	@Inject
	public ScheduledTaskDao() {
		super(ScheduledTask.class);
	}
}
