// Stand-in for the maker's update and licence web service (not rebuilt: it is the maker's server).
// Publishes the Updater endpoint at the address that URLFactoryModule's setting names (by default on
// 127.0.0.1); it refuses every licence and transfer, reports the client's running version as the newest
// and allowed one, and has no messages.
package com.zennofen.stub;

import com.zennofen.license.VersionInfo;
import com.zennofen.license.update.URLFactoryModule;
import com.zennofen.license.update.Updater;
import com.zennofen.service.UpdateService;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.util.ArrayList;

/** The refusing update and licence service. Start: {@code java ... com.zennofen.stub.UpdaterStandIn} */
@WebService(endpointInterface = "com.zennofen.license.update.Updater", serviceName = "UpdaterService", portName = "UpdaterPort",
		targetNamespace = Updater.NAMESPACE)
public class UpdaterStandIn implements Updater {

	/** Publishes the stand-in at the service address of the setting */
	public static Endpoint publish() {
		return Endpoint.publish(URLFactoryModule.getURLFactory().getServiceUrl().toString(), new UpdaterStandIn());
	}

	public static void main(final String[] args) {
		publish();
		System.out.println("Updater stand-in at " + URLFactoryModule.getURLFactory().getServiceUrl());
	}

	private static String runningVersion(final String metaData) {
		final UpdateService.MetaData md = null == metaData ? null : UpdateService.MetaData.fromJson(metaData);
		return null == md || null == md.getVersion() ? VersionInfo.getVersion() : md.getVersion();
	}

	@Override
	public String getLicenseByUserKey(final String userKey, final String metaData) {
		return null;
	}

	@Override
	public String getLicense(final String license, final String metaData) {
		return null;
	}

	@Override
	public String getLatestVersion2(final String license, final String metaData) {
		return runningVersion(metaData);
	}

	@Override
	public String getAllowedVersion(final String license, final String metaData) {
		return runningVersion(metaData);
	}

	@Override
	public String getInstallerUrl(final String license, final String metaData, final String platform) {
		return null;
	}

	@Override
	public ArrayList<byte[]> getMessages(final String license, final String metaData) {
		return new ArrayList<>();
	}

	@Override
	public boolean transferLicense(final String license, final String metaData, final String transfer) {
		return false;
	}

	@Override
	public boolean hasLicenseTransfer(final String license, final String metaData) {
		return false;
	}

	@Override
	public String getLicenseTransfer(final String license, final String metaData, final String transferKey) {
		return null;
	}
}
