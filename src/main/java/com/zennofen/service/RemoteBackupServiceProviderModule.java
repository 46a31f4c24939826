package com.zennofen.service;

import com.google.inject.AbstractModule;
import com.zennofen.stub.FolderRemoteBackupService;

/**
 * Binds the online backup that {@link BackupService} uses: the stand-in that keeps it in a folder on this
 * machine, since the maker's online backup server cannot be had.
 */
public class RemoteBackupServiceProviderModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(RemoteBackupService.class).to(FolderRemoteBackupService.class);
	}
}
