package com.zennofen.domain;

/**
 * Where a backup (snapshot) is: only in its local file, encrypted for the online backup, uploaded to
 * the online backup (and still local), or only in the online backup (listed from it).
 */
public enum SnapshotStatus {
	LOCAL,
	ENCRYPTED,
	UPLOADED,
	REMOTE
}
