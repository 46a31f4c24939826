package com.zennofen.service;

import com.google.inject.Inject;
import com.zennofen.dao.LicenseDao;
import com.zennofen.dao.SnapshotDao;
import com.zennofen.domain.License;
import com.zennofen.domain.LicenseTransfer;
import com.zennofen.domain.MasterKey;
import com.zennofen.domain.Snapshot;
import com.zennofen.domain.SnapshotStatus;
import com.zennofen.license.update.ZennofenWsClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the licence with the data to another computer: a snapshot goes to the online backup, the
 * maker's service keeps the transfer (the snapshot's name and the master key under the transfer
 * password) and mails the transfer key; on the other computer, after registering, the snapshot is
 * restored with the transfer password.
 */
public class LicenseTransferService {

	private static final Logger log = LoggerFactory.getLogger(LicenseTransferService.class);

	private final LicenseDao licenseDao;

	private final BackupService backupService;

	private final SnapshotDao snapshotDao;

	private final ZennofenWsClient wsClient;

	private final UpdateService updateService;

	@Inject
	public LicenseTransferService(final LicenseDao licenseDao, final BackupService backupService,
			final SnapshotDao snapshotDao, final ZennofenWsClient wsClient, final UpdateService updateService) {
		this.licenseDao = licenseDao;
		this.backupService = backupService;
		this.snapshotDao = snapshotDao;
		this.wsClient = wsClient;
		this.updateService = updateService;
	}

	/** Whether the text is an e-mail address (name@domain.tld, no spaces) */
	public boolean validateEmailAddress(final String email) {
		return null != email && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
	}

	/**
	 * Transfers the licence: backs up, uploads the snapshot encrypted with the master key, hands the
	 * transfer to the maker's service and removes the licence here.
	 *
	 * @param currentPassword the password of the master key in the online backup (if there is one)
	 * @param password        the transfer password; the master key of a first online backup gets it
	 * @throws BackupService.InvalidMasterKeyPasswordException if the current password is wrong
	 * @throws IOException                                     if the service refuses the transfer
	 */
	public void transferLicense(final LicenseTransfer transfer, final String currentPassword, final String password)
			throws IOException, GeneralSecurityException, SQLException {
		final License license = licenseDao.getLicense();
		MasterKey masterKey = backupService.getRemoteMasterKey();
		String keyPassword = currentPassword;
		if (null == masterKey) {
			masterKey = backupService.resetMasterKeyPassword(password);
			keyPassword = password;
		} else if (!masterKey.verifyPassword(currentPassword)) {
			throw new BackupService.InvalidMasterKeyPasswordException();
		}
		backupService.setPassword(keyPassword);
		final Snapshot snapshot = backupService.createBackup(null);
		backupService.encrypt(snapshot, masterKey);
		backupService.upload(snapshot, null);
		snapshotDao.merge(snapshot);
		transfer.setSnapshotName(snapshot.getRemoteName());
		transfer.setMasterKey(masterKey.changePassword(keyPassword, password));
		if (!wsClient.getUpdater().transferLicense(license.toJson(), updateService.getMetaData().toJson(),
				License.getGsonCompact().toJson(transfer))) {
			throw new IOException("The licence transfer was refused");
		}
		licenseDao.removeGeneric(licenseDao.merge(license));
	}

	/**
	 * Restores the transferred snapshot from the online backup (into the staging directory, for the next
	 * start).
	 *
	 * @param password the transfer password, which opens the transfer's master key
	 * @return whether the snapshot was restored
	 */
	public boolean importSnapshot(final LicenseTransfer transfer, final String password) {
		final Snapshot snapshot = new Snapshot();
		snapshot.setRemoteName(transfer.getSnapshotName());
		snapshot.setStatus(SnapshotStatus.REMOTE);
		snapshot.setDateCreated(LocalDateTime.now());
		backupService.setPassword(password);
		try {
			return backupService.restore(snapshot, transfer.getMasterKey(), null);
		} catch (IOException | GeneralSecurityException e) {
			log.error("Cannot restore the transferred snapshot", e);
			return false;
		}
	}
}
