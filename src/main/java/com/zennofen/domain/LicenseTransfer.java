package com.zennofen.domain;

/**
 * A licence transfer to another computer: who asks for it, in which language the transfer key is
 * sent, the snapshot uploaded to the online backup for the new computer and the master key that
 * opens it (protected by the transfer password). Travels as JSON ({@link License#getGsonCompact()}).
 */
public class LicenseTransfer {

	private String name;

	private String email;

	private UiLanguage language;

	private String snapshotName;

	private MasterKey masterKey;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	/** The language of the mail with the transfer key */
	public UiLanguage getLanguage() {
		return language;
	}

	public void setLanguage(final UiLanguage language) {
		this.language = language;
	}

	/** The name of the transferred snapshot in the online backup */
	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(final String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public MasterKey getMasterKey() {
		return masterKey;
	}

	public void setMasterKey(final MasterKey masterKey) {
		this.masterKey = masterKey;
	}
}
