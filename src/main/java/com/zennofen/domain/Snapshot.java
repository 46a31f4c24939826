package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

/**
 * A backup of the database: its local file and, once uploaded (encrypted with the master key), its
 * name in the online backup.
 */
@Entity
public class Snapshot extends AbstractModelObject {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	private LocalDateTime dateCreated;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private SnapshotStatus status = SnapshotStatus.LOCAL;

	@Column(length = 1024)
	private String fileName;

	@Column(length = 255)
	private String remoteName;

	@Column(name = "FILE_SIZE")
	private long fileSize;

	public LocalDateTime getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(final LocalDateTime dateCreated) {
		firePropertyChange("dateCreated", this.dateCreated, this.dateCreated = dateCreated);
	}

	public SnapshotStatus getStatus() {
		return status;
	}

	public void setStatus(final SnapshotStatus status) {
		firePropertyChange("status", this.status, this.status = status);
	}

	/** The path of the local backup file; null for a snapshot that is only in the online backup */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(final String fileName) {
		firePropertyChange("fileName", this.fileName, this.fileName = fileName);
	}

	/** The name of the snapshot in the online backup; null until it is uploaded */
	public String getRemoteName() {
		return remoteName;
	}

	public void setRemoteName(final String remoteName) {
		firePropertyChange("remoteName", this.remoteName, this.remoteName = remoteName);
	}

	/** The size of the backup file in bytes */
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(final long fileSize) {
		firePropertyChange("fileSize", this.fileSize, this.fileSize = fileSize);
	}
}
