package com.zennofen.license.update;

import jakarta.jws.WebService;

import java.util.ArrayList;

/**
 * The maker's update and licence web service (SOAP) as the client sees it. Each call sends the licence
 * (its JSON; null without one) and the installation's metadata (see
 * {@link com.zennofen.service.UpdateService#getMetaData()}).
 */
@WebService(name = "Updater", targetNamespace = Updater.NAMESPACE)
public interface Updater {

	String NAMESPACE = "http://update.license.zennofen.com/";

	/** @return the JSON of the licence registered under the user key; null or empty if there is none */
	String getLicenseByUserKey(String userKey, String metaData);

	/** @return the JSON of the licence's current (e.g. renewed) version; null or empty if there is none */
	String getLicense(String license, String metaData);

	/** @return the newest version of the program */
	String getLatestVersion2(String license, String metaData);

	/** @return the newest version that the licence may run */
	String getAllowedVersion(String license, String metaData);

	/** @return where to download the installer of the allowed version for the platform (SWT's name) */
	String getInstallerUrl(String license, String metaData, String platform);

	/** @return the messages for this installation, each a message's JSON (UTF-8) */
	ArrayList<byte[]> getMessages(String license, String metaData);

	/**
	 * Hands the licence over to another computer: the maker mails the transfer key.
	 *
	 * @param transfer the JSON of the {@link com.zennofen.domain.LicenseTransfer}
	 * @return whether the transfer was accepted
	 */
	boolean transferLicense(String license, String metaData, String transfer);

	/** @return whether a transfer of the licence waits to be taken */
	boolean hasLicenseTransfer(String license, String metaData);

	/** @return the JSON of the waiting licence transfer that the transfer key opens; null or empty if none */
	String getLicenseTransfer(String license, String metaData, String transferKey);
}
