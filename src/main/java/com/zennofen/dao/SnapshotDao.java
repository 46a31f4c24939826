package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.Snapshot;
import com.zennofen.domain.SnapshotStatus;

import java.util.EnumSet;
import java.util.List;

public class SnapshotDao extends GenericDao<Snapshot> {

	@Inject
	public SnapshotDao() {
		super(Snapshot.class);
	}

	/**
	 * The most recent backup.
	 *
	 * @param online whether only backups in the online backup count
	 * @return the backup created last; null if there is none
	 */
	public Snapshot findMostRecent(final boolean online) {
		final EnumSet<SnapshotStatus> statuses = online ? EnumSet.of(SnapshotStatus.UPLOADED, SnapshotStatus.REMOTE)
				: EnumSet.allOf(SnapshotStatus.class);
		final List<Snapshot> snapshots = getEntityManager()
				.createQuery("SELECT s FROM Snapshot s WHERE s.status IN :statuses AND s.dateCreated IS NOT NULL"
						+ " ORDER BY s.dateCreated DESC", Snapshot.class)
				.setParameter("statuses", statuses).setMaxResults(1).getResultList();
		return snapshots.isEmpty() ? null : snapshots.get(0);
	}
}
