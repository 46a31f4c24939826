// Stand-in for the maker's online backup server (not to be had): keeps each account's master key and
// uploaded snapshots in a folder on this machine, the system property zennofen.onlineBackupDir, by
// default the folder online-backup in the data directory.
package com.zennofen.stub;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.MasterKey;
import com.zennofen.service.RemoteBackupService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The online backup in a folder on this machine: {@code <folder>/<account>/masterkey.json} and {@code snapshots/} */
public class FolderRemoteBackupService implements RemoteBackupService {

	public static final String DIR_PROPERTY = "zennofen.onlineBackupDir";

	private final Path root;

	@Inject
	FolderRemoteBackupService(final DerbyDatabase database) {
		final Path dbDir = Paths.get(database.getDbName()).toAbsolutePath().getParent();
		root = Paths.get(System.getProperty(DIR_PROPERTY, dbDir.resolveSibling("online-backup").toString()));
	}

	private Path masterKeyFile(final String account) throws IOException {
		return Files.createDirectories(root.resolve(account)).resolve("masterkey.json");
	}

	private Path snapshots(final String account) throws IOException {
		return Files.createDirectories(root.resolve(account).resolve("snapshots"));
	}

	@Override
	public MasterKey getMasterKey(final String account) throws IOException {
		final Path file = masterKeyFile(account);
		return Files.exists(file) ? new Gson().fromJson(Files.readString(file), MasterKey.class) : null;
	}

	@Override
	public void putMasterKey(final String account, final MasterKey masterKey) throws IOException {
		Files.writeString(masterKeyFile(account), new Gson().toJson(masterKey));
	}

	@Override
	public Map<String, Long> list(final String account) throws IOException {
		try (Stream<Path> files = Files.list(snapshots(account))) {
			return files.collect(Collectors.toMap(p -> p.getFileName().toString(), p -> p.toFile().length()));
		}
	}

	@Override
	public void upload(final String account, final String name, final InputStream data) throws IOException {
		Files.copy(data, snapshots(account).resolve(name), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public InputStream download(final String account, final String name) throws IOException {
		final Path file = snapshots(account).resolve(name);
		if (!Files.exists(file)) {
			throw new FileNotFoundException(name);
		}
		return Files.newInputStream(file);
	}

	@Override
	public void delete(final String account, final String name) throws IOException {
		Files.deleteIfExists(snapshots(account).resolve(name));
	}
}
