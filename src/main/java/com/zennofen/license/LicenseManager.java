package com.zennofen.license;

import com.zennofen.domain.License;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads licences (JSON, from the licence service or from a licence file), keeps the client licences of
 * a ZENNOFEN Server installation and gives a licence's feature module.
 */
public final class LicenseManager {

	/** The extension of licence files */
	public static final String LICENSE_FILE_EXTENSION = ".lic";

	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

	private static final List<License> clientLicenses = new ArrayList<>();

	private LicenseManager() {
	}

	/**
	 * Reads a licence from its JSON; not verified.
	 *
	 * @return null for empty text
	 * @throws com.google.gson.JsonSyntaxException if the text is no licence
	 */
	public static License fromJson(final String json) {
		return License.fromJson(json);
	}

	/**
	 * Reads a licence file (the licence's JSON); not verified: the caller verifies it like any other.
	 *
	 * @throws IOException if the file cannot be read or holds no licence
	 */
	public static License fromFile(final File file) throws IOException {
		final License license = fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8).trim());
		if (null == license) {
			throw new IOException("No licence in " + file);
		}
		return license;
	}

	/**
	 * The feature module of the licence; the most limited one ({@link Product#DEMO}, no features) for a
	 * missing licence or one that does not verify.
	 */
	public static AbstractFeatureModule getFeatureModule(final License license) {
		return AbstractFeatureModule.of(null != license && license.verify() ? license : new License());
	}

	/**
	 * Reads the client licences (licence files) in the directory, keeping those that verify and are
	 * client licences (they name the serial of their server licence).
	 */
	public static synchronized void readClientLicenses(final Path dir) throws IOException {
		clientLicenses.clear();
		try (Stream<Path> files = Files.list(dir)) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(LICENSE_FILE_EXTENSION))::iterator) {
				try {
					final License license = fromFile(file.toFile());
					if (license.verify() && StringUtils.isNotBlank(license.getServerSerial())) {
						clientLicenses.add(license);
					} else {
						log.warn("Not a valid client licence: {}", file);
					}
				} catch (IOException | RuntimeException e) {
					log.warn("Cannot read client licence {}: {}", file, e.toString());
				}
			}
		}
	}

	/** The client licences read by {@link #readClientLicenses(Path)} that belong to the server licence */
	public static synchronized Set<License> getAllowedClientLicenseForServer(final License serverLicense) {
		final Set<License> allowed = new LinkedHashSet<>();
		for (License license : clientLicenses) {
			if (null != serverLicense && StringUtils.equals(license.getServerSerial(), serverLicense.getSerial())) {
				allowed.add(license);
			}
		}
		return allowed;
	}
}
