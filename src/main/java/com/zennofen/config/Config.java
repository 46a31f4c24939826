package com.zennofen.config;

import java.util.Map;

/**
 * The settings of zennofen.conf (JSON, read with Gson).
 */
public class Config {

	/** The JVM system properties that jvmParameters may set */
	public static final String[] allowedJVMParameters = { "java.net.useSystemProxies", "http.proxyHost",
			"http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts" };

	/** The data directory; the platform's default when empty */
	public String appDataDir;

	/** Host of the ZENNOFEN Server to connect to; the local database when null */
	public String server;

	public Integer port;

	/** Language tag of the user interface */
	public String language;

	public boolean alwaysEnableBatchRemove;

	/** System properties to set, those named in {@link #allowedJVMParameters} only */
	public Map<String, String> jvmParameters;
}
