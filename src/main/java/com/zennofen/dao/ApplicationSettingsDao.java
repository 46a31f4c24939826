package com.zennofen.dao;

import com.google.inject.Inject;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.ApplicationSettings;

/**
 * Reads and keeps the one row of the application settings.
 */
public class ApplicationSettingsDao extends GenericDao<ApplicationSettings> {

	@Inject
	public ApplicationSettingsDao() {
		super(ApplicationSettings.class);
	}

	/** The settings; stored with their defaults first if there are none yet */
	public ApplicationSettings getApplicationSettings() {
		return getApplicationSettings(true);
	}

	/**
	 * The settings.
	 *
	 * @param create whether to store the default settings if there are none yet
	 * @return the settings; null if there are none and create is false
	 */
	public ApplicationSettings getApplicationSettings(final boolean create) {
		final ApplicationSettings settings = getEntityManager().find(ApplicationSettings.class,
				ApplicationSettings.SINGLE_ID);
		if (null != settings || !create) {
			return settings;
		}
		return createApplicationSettings();
	}

	@Transactional
	protected ApplicationSettings createApplicationSettings() {
		ApplicationSettings settings = getEntityManager().find(ApplicationSettings.class,
				ApplicationSettings.SINGLE_ID);
		if (null == settings) {
			settings = new ApplicationSettings();
			getEntityManager().persist(settings);
		}
		return settings;
	}
}
