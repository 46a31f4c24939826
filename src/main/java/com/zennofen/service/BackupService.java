package com.zennofen.service;

import com.google.inject.Inject;
import com.zennofen.dao.LicenseDao;
import com.zennofen.dao.SnapshotDao;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;
import com.zennofen.domain.MasterKey;
import com.zennofen.domain.Snapshot;
import com.zennofen.domain.SnapshotStatus;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Backups (snapshots) of the embedded database: a zip of a Derby online backup (.ibc), restored into the
 * staging directory that replaces the database at the next start. With the licence's online backup a
 * snapshot is encrypted (AES-GCM) with the master key, which the user's password opens, and uploaded.
 */
public class BackupService {

	private static final DateTimeFormatter FILE_NAME = DateTimeFormatter
			.ofPattern("'ZENNOFEN-backup-'yyyyMMdd-HHmmss'.ibc'");
	private static final DateTimeFormatter REMOTE_NAME = DateTimeFormatter
			.ofPattern("'ZENNOFEN-'yyyyMMdd-HHmmssSSS'.ibc.enc'");
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	/** Thrown when a password does not open the master key */
	public static class InvalidMasterKeyPasswordException extends GeneralSecurityException {
		private static final long serialVersionUID = 1L;

		public InvalidMasterKeyPasswordException() {
			super("The password does not open the master key");
		}
	}

	private final DerbyDatabase database;
	private final SnapshotDao snapshotDao;
	private final LicenseDao licenseDao;
	private final RemoteBackupService remote;
	private String password;

	@Inject
	BackupService(final DerbyDatabase database, final SnapshotDao snapshotDao, final LicenseDao licenseDao,
			final RemoteBackupService remote) {
		this.database = database;
		this.snapshotDao = snapshotDao;
		this.licenseDao = licenseDao;
		this.remote = remote;
	}

	public static boolean isOnlineBackupAllowed(final License license) {
		return null != license && null != license.getFeatures() && license.getFeatures().isOnlineBackup();
	}

	/** The password of the master key, for encrypting and restoring online snapshots */
	public void setPassword(final String password) {
		this.password = password;
	}

	private String account() {
		return licenseDao.getLicense().getSerial();
	}

	/** @return the master key in the online backup; null if there is none yet */
	public MasterKey getRemoteMasterKey() throws IOException {
		return remote.getMasterKey(account());
	}

	/** A new master key for the password, replacing the one in the online backup (whose snapshots it cannot open) */
	public MasterKey resetMasterKeyPassword(final String newPassword) throws IOException, GeneralSecurityException {
		final MasterKey masterKey = MasterKey.generate(newPassword);
		remote.putMasterKey(account(), masterKey);
		password = newPassword;
		return masterKey;
	}

	/**
	 * Protects the master key in the online backup with the new password, or makes one if there is none.
	 *
	 * @throws InvalidMasterKeyPasswordException if the current password does not open the master key
	 */
	public MasterKey changeOrSetMasterKeyPassword(final String currentPassword, final String newPassword)
			throws IOException, GeneralSecurityException {
		final MasterKey masterKey = getRemoteMasterKey();
		if (null == masterKey) {
			return resetMasterKeyPassword(newPassword);
		}
		if (!masterKey.verifyPassword(currentPassword)) {
			throw new InvalidMasterKeyPasswordException();
		}
		final MasterKey changed = masterKey.changePassword(currentPassword, newPassword);
		remote.putMasterKey(account(), changed);
		password = newPassword;
		return changed;
	}

	/**
	 * Backs the database up into a new local snapshot.
	 *
	 * @param path the backup file; null for a new file in the data directory's backups folder
	 */
	public Snapshot createBackup(final Path path) throws SQLException {
		final LocalDateTime now = LocalDateTime.now();
		try {
			final Path file = null != path ? path
					: Files.createDirectories(database.getDefaultBackupPath()).resolve(FILE_NAME.format(now));
			final Path tmp = Files.createTempDirectory("zennofen-backup");
			try {
				try (Connection conn = database.getConnection();
						CallableStatement stmt = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)")) {
					stmt.setString(1, tmp.toString());
					stmt.execute();
				}
				zip(tmp.resolve(Paths.get(database.getDbName()).getFileName()), file);
			} finally {
				FileUtils.deleteDirectory(tmp.toFile());
			}
			final Snapshot snapshot = snapshotDao.newInstance();
			snapshot.setDateCreated(now);
			snapshot.setFileName(file.toAbsolutePath().toString());
			snapshot.setFileSize(Files.size(file));
			snapshotDao.persist(snapshot);
			return snapshot;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void zip(final Path dir, final Path file) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file));
				Stream<Path> files = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
				Files.copy(p, zip);
				zip.closeEntry();
			}
		}
	}

	private static void unzip(final InputStream in, final Path dir) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; null != (entry = zip.getNextEntry());) {
				final Path p = dir.resolve(entry.getName());
				Files.createDirectories(p.getParent());
				Files.copy(zip, p);
			}
		}
	}

	private SecretKey openKey(final MasterKey masterKey) throws InvalidMasterKeyPasswordException {
		try {
			return masterKey.getKey(password);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new InvalidMasterKeyPasswordException();
		}
	}

	private static Path encryptedFile(final Snapshot snapshot) {
		return Paths.get(snapshot.getFileName() + ".enc");
	}

	/** Encrypts the local snapshot with the master key, opened with the password, for the upload */
	public void encrypt(final Snapshot snapshot, final MasterKey masterKey) throws IOException, GeneralSecurityException {
		final byte[] iv = new byte[IV_BYTES];
		random.nextBytes(iv);
		final Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, openKey(masterKey), new GCMParameterSpec(TAG_BITS, iv));
		try (OutputStream out = Files.newOutputStream(encryptedFile(snapshot))) {
			out.write(iv);
			out.write(cipher.doFinal(Files.readAllBytes(Paths.get(snapshot.getFileName()))));
		}
		snapshot.setStatus(SnapshotStatus.ENCRYPTED);
	}

	/** Uploads the encrypted snapshot to the online backup; the caller stores the changed snapshot */
	public void upload(final Snapshot snapshot, final IProgressMonitor monitor) throws IOException {
		final String name = REMOTE_NAME.format(snapshot.getDateCreated());
		if (null != monitor) {
			monitor.subTask(name);
		}
		final Path encrypted = encryptedFile(snapshot);
		try (InputStream in = Files.newInputStream(encrypted)) {
			remote.upload(account(), name, in);
		}
		Files.delete(encrypted);
		snapshot.setRemoteName(name);
		snapshot.setStatus(SnapshotStatus.UPLOADED);
	}

	/** Lists the snapshots of the online backup that are not listed here yet */
	public void importSnapshotList() throws IOException {
		final Map<String, Long> remoteSnapshots = new HashMap<>(remote.list(account()));
		snapshotDao.findAll().forEach(s -> remoteSnapshots.remove(s.getRemoteName()));
		remoteSnapshots.forEach((name, size) -> {
			final Snapshot snapshot = snapshotDao.newInstance();
			snapshot.setRemoteName(name);
			snapshot.setDateCreated(LocalDateTime.parse(name, REMOTE_NAME));
			snapshot.setFileSize(size);
			snapshot.setStatus(SnapshotStatus.REMOTE);
			snapshotDao.persist(snapshot);
		});
	}

	public boolean snapshotIsLocallyAvailable(final Snapshot snapshot) {
		return null != snapshot.getFileName() && Files.isRegularFile(Paths.get(snapshot.getFileName()));
	}

	/**
	 * Restores the snapshot, from its local file or else from the online backup, into the staging directory,
	 * from where it replaces the database at the next start.
	 *
	 * @param masterKey opens an online snapshot with the password; not needed for a local one
	 * @return whether the staging directory holds a database
	 */
	public boolean restore(final Snapshot snapshot, final MasterKey masterKey, final IProgressMonitor monitor)
			throws IOException, GeneralSecurityException {
		final Path staging = Paths.get(database.getDbName()).toAbsolutePath().resolveSibling(DerbyDatabase.STAGING_DIR);
		FileUtils.deleteDirectory(staging.toFile());
		if (snapshotIsLocallyAvailable(snapshot)) {
			try (InputStream in = Files.newInputStream(Paths.get(snapshot.getFileName()))) {
				unzip(in, staging);
			}
		} else if (null == snapshot.getRemoteName()) {
			throw new FileNotFoundException(snapshot.getFileName());
		} else {
			if (null != monitor) {
				monitor.subTask(snapshot.getRemoteName());
			}
			final SecretKey key = openKey(masterKey);
			final byte[] data;
			try (InputStream in = remote.download(account(), snapshot.getRemoteName())) {
				data = in.readAllBytes();
			}
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
			unzip(new ByteArrayInputStream(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES)), staging);
		}
		return Files.isRegularFile(staging.resolve("service.properties"));
	}

	/** Deletes the snapshot with its local files and its copy in the online backup */
	public void deleteSnapshot(final Snapshot snapshot) throws IOException {
		if (null != snapshot.getFileName()) {
			Files.deleteIfExists(Paths.get(snapshot.getFileName()));
			Files.deleteIfExists(encryptedFile(snapshot));
		}
		if (null != snapshot.getRemoteName()) {
			remote.delete(account(), snapshot.getRemoteName());
		}
		snapshotDao.removeGeneric(snapshot);
	}

	/**
	 * After a restore: drops the snapshots whose local file is gone; those in the online backup stay as
	 * online-only snapshots.
	 */
	public void cleanupSnapshots() {
		for (Snapshot snapshot : snapshotDao.findAll()) {
			if (snapshotIsLocallyAvailable(snapshot)) {
				continue;
			}
			if (null == snapshot.getRemoteName()) {
				snapshotDao.removeGeneric(snapshot);
			} else if (SnapshotStatus.REMOTE != snapshot.getStatus()) {
				snapshot.setFileName(null);
				snapshot.setStatus(SnapshotStatus.REMOTE);
				snapshotDao.merge(snapshot);
			}
		}
	}
}
