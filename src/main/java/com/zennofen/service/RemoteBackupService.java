package com.zennofen.service;

import com.zennofen.domain.MasterKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The online backup: per account (the licence serial) the protected master key and the encrypted
 * snapshots, each under a name.
 */
public interface RemoteBackupService {

	/** @return the account's master key; null if it has none yet */
	MasterKey getMasterKey(String account) throws IOException;

	void putMasterKey(String account, MasterKey masterKey) throws IOException;

	/** @return the names of the account's snapshots with their sizes in bytes */
	Map<String, Long> list(String account) throws IOException;

	void upload(String account, String name, InputStream data) throws IOException;

	/** @throws java.io.FileNotFoundException if there is no such snapshot */
	InputStream download(String account, String name) throws IOException;

	void delete(String account, String name) throws IOException;
}
