package com.zennofen.dao;

import com.google.inject.Inject;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.License;

import java.util.List;

/**
 * The stored licence of this installation (or of the ZENNOFEN Server).
 */
public class LicenseDao extends GenericDao<License> {

	@Inject
	public LicenseDao() {
		super(License.class);
	}

	/** The stored licence, not verified; null if there is none */
	public License getLicense() {
		final List<License> licenses = getEntityManager()
				.createQuery("SELECT l FROM License l ORDER BY l.id", License.class).setMaxResults(1)
				.getResultList();
		return licenses.isEmpty() ? null : licenses.get(0);
	}

	/**
	 * Replaces the stored licence by a renewed one from the update service. Nothing changes unless the
	 * new licence verifies.
	 *
	 * @param current the stored licence, or null
	 * @param update  the new licence, or null
	 */
	@Transactional
	public void updateLicense(final License current, final License update) {
		if (null == update || !update.verify()) {
			return;
		}
		update.setId(null == current ? License.STANDALONE_ID : current.getId());
		getEntityManager().merge(update);
	}
}
