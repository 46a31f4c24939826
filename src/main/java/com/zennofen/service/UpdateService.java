package com.zennofen.service;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.zennofen.dao.LicenseDao;
import com.zennofen.domain.License;
import com.zennofen.domain.UiLanguage;
import com.zennofen.license.VersionInfo;
import com.zennofen.license.update.URLFactory;
import com.zennofen.license.update.Updater;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * This installation's side of the maker's update and licence service: the metadata sent with each
 * request, the renewal of the stored licence and the renewal page.
 */
public class UpdateService {

	private static final Gson GSON = new Gson();

	/** What the installation tells the service about itself */
	public static class MetaData {

		private final String version = VersionInfo.getVersion();

		private final String os = System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
				+ System.getProperty("os.arch");

		private final String java = System.getProperty("java.version");

		private final String language = UiLanguage.getLanguage().name();

		public static MetaData fromJson(final String json) {
			return GSON.fromJson(json, MetaData.class);
		}

		public String toJson() {
			return GSON.toJson(this);
		}

		/** The version of the program */
		public String getVersion() {
			return version;
		}
	}

	private final LicenseDao licenseDao;

	private final URLFactory urlFactory;

	@Inject
	public UpdateService(final LicenseDao licenseDao, final URLFactory urlFactory) {
		this.licenseDao = licenseDao;
		this.urlFactory = urlFactory;
	}

	public MetaData getMetaData() {
		return new MetaData();
	}

	/** Asks the service for the current version of the stored licence and stores it if it verifies */
	public void updateLicense(final Updater updater) {
		final License license = licenseDao.getLicense();
		if (null == license) {
			return;
		}
		final String json = updater.getLicense(license.toJson(), getMetaData().toJson());
		if (StringUtils.isNotBlank(json)) {
			licenseDao.updateLicense(license, License.fromJson(json));
		}
	}

	public URL getRenewalUrl(final License license) {
		return urlFactory.getRenewalUrl(license);
	}
}
