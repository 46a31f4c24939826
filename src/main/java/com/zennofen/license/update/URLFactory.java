package com.zennofen.license.update;

import com.zennofen.domain.License;
import com.zennofen.domain.UiLanguage;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * The addresses of the maker's web service and web pages, all under one base address (see
 * {@link URLFactoryModule}).
 */
public class URLFactory {

	private final URI base;

	public URLFactory(final String base) {
		this.base = URI.create(base.endsWith("/") ? base : base + "/");
	}

	private URL url(final String path) {
		try {
			return base.resolve(path).toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The update and licence web service ({@link Updater}) */
	public URL getServiceUrl() {
		return url("ws/updater");
	}

	public URL getManualUrl(final UiLanguage language) {
		return url("manual/" + language.name() + "/");
	}

	public URL getGenericQuickSupportUrl() {
		return url("support/quicksupport");
	}

	/** The page where the licence is renewed */
	public URL getRenewalUrl(final License license) {
		return url("renew?key=" + URLEncoder.encode(StringUtils.defaultString(license.getUserKey()), StandardCharsets.UTF_8));
	}
}
