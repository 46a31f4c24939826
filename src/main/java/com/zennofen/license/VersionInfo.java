package com.zennofen.license;

/** The version of the running program: that of its newest {@link Release}. */
public final class VersionInfo {

	private VersionInfo() {
	}

	public static String getVersion() {
		return Release.getReleases()[0].version;
	}
}
