package com.zennofen.domain;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SEPA XML file (or the BTL91 file exported beside it) that a batch was exported to, shown with the
 * hash of its content so that the file handed to the bank can be checked.
 */
@Entity
@DiscriminatorValue("SEPA_XML")
public class ExportedSepaXmlFile extends ExportedFile {

	@Transient
	private HashEncoding hashPrintMode = HashEncoding.HEX;

	@Transient
	private boolean hidePath;

	/** How the hash is shown */
	public HashEncoding getHashPrintMode() {
		return hashPrintMode;
	}

	public void setHashPrintMode(final HashEncoding hashPrintMode) {
		firePropertyChange("hashPrintMode", this.hashPrintMode, this.hashPrintMode = hashPrintMode);
	}

	/** Whether the folder of the saved file is hidden (where the export folder is fixed) */
	public boolean isHidePath() {
		return hidePath;
	}

	public void setHidePath(final boolean hidePath) {
		firePropertyChange("hidePath", this.hidePath, this.hidePath = hidePath);
	}

	/** The SHA-256 hash of the content, written as the hash print mode says, or null without content */
	public String getHash() {
		if (null == getContent()) {
			return null;
		}
		try {
			final byte[] hash = MessageDigest.getInstance(HashType.SHA256.getAlgorithm()).digest(getContent());
			return (null == hashPrintMode ? HashEncoding.HEX : hashPrintMode).encode(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Where the file was saved as it is shown: only the file name where the folder is hidden */
	public String getLocation() {
		if (null == getPath() || !hidePath) {
			return getPath();
		}
		try {
			return String.valueOf(Paths.get(getPath()).getFileName());
		} catch (InvalidPathException e) {
			return getName();
		}
	}
}
