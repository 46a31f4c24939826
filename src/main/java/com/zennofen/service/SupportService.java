/*
 * Builds the link to the maker's contact form from the stored licence, the application settings
 * and the program version, resolved against the quick support base URL. A missing licence or
 * missing settings still give a link, with an empty serial or the default language.
 */
package com.zennofen.service;

import com.google.inject.Inject;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.LicenseDao;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.domain.License;
import com.zennofen.domain.UiLanguage;
import com.zennofen.license.VersionInfo;
import com.zennofen.license.update.URLFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The maker's support: its contact form (beside the quick support page of the {@link URLFactory}) for this
 * installation's licence serial, version and language.
 */
public class SupportService {

	private final URLFactory urlFactory;
	private final LicenseDao licenseDao;
	private final ApplicationSettingsDao applicationSettingsDao;

	@Inject
	SupportService(final URLFactory urlFactory, final LicenseDao licenseDao,
			final ApplicationSettingsDao applicationSettingsDao) {
		this.urlFactory = urlFactory;
		this.licenseDao = licenseDao;
		this.applicationSettingsDao = applicationSettingsDao;
	}

	/**
	 * A null value becomes an empty parameter, so a missing licence gives "serial=" rather than
	 * the text null.
	 */
	private static String encode(final String value) {
		return URLEncoder.encode(null == value ? "" : value, StandardCharsets.UTF_8);
	}

	public URL getSupportURL() {
		final License license = licenseDao.getLicense();
		final ApplicationSettings settings = applicationSettingsDao.getApplicationSettings(false);
		final UiLanguage language = null == settings || null == settings.getUiLanguage() ? UiLanguage.nl
				: settings.getUiLanguage();
		try {
			// The relative path is resolved against the base: a base ending in a slash gets
			// "contact?..." appended, while without one its last segment is replaced. The language
			// needs no encoding because it is an enum constant name.
			return new URL(urlFactory.getGenericQuickSupportUrl(), "contact?serial="
					+ encode(null == license ? null : license.getSerial()) + "&version="
					+ encode(VersionInfo.getVersion()) + "&lang=" + language.name());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
