package com.zennofen.database;

import com.google.inject.persist.jpa.JpaPersistModule;
import com.google.inject.persist.jpa.JpaPersistOptions;
import com.zennofen.dao.ModelVersionDao;
import com.zennofen.domain.ModelVersion;

import jakarta.persistence.PersistenceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.derby.jdbc.ClientDataSource;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ZENNOFEN database: an embedded Derby database in a directory (dbName is its path), or, when a server
 * host is set, the database dbName of a ZENNOFEN Server reached through the Derby network client. The schema
 * is kept by the Flyway migrations in db/migration, all in the schema APP whatever the user.
 */
public class DerbyDatabase {

	private static final Logger log = LoggerFactory.getLogger(DerbyDatabase.class);

	public static final String PERSISTENCE_UNIT = "zennofen";
	public static final String SCHEMA = "APP";
	public static final int DEFAULT_PORT = 1527;

	/** Where a restored database waits, beside the current one, until the next start */
	public static final String STAGING_DIR = "staging";

	private static final String EMBEDDED_DRIVER = "org.apache.derby.iapi.jdbc.AutoloadedDriver";
	private static final String CLIENT_DRIVER = "org.apache.derby.client.ClientAutoloadedDriver";
	/**
	 * Derby's SQLState for a refused user name or password.
	 */
	private static final String SQLSTATE_AUTHENTICATION_FAILED = "08004";
	/**
	 * Derby's SQLState for a missing table, as in a new database.
	 */
	private static final String SQLSTATE_TABLE_NOT_FOUND = "42X05";

	private String dbName;
	private String serverHost;
	private Integer serverPort;
	private String user;
	private String password;
	private String ssl;

	/** An embedded database */
	public DerbyDatabase() {
	}

	/** A database of a ZENNOFEN Server */
	public DerbyDatabase(final String serverHost, final Integer serverPort) {
		this.serverHost = serverHost;
		this.serverPort = serverPort;
	}

	private boolean isEmbedded() {
		return StringUtils.isBlank(serverHost);
	}

	public String getUrl() {
		if (isEmbedded()) {
			// create=true creates a missing embedded database on first connect.
			return "jdbc:derby:" + dbName + ";create=true";
		}
		return "jdbc:derby://" + serverHost + ":" + getServerPort() + "/" + dbName
				+ (StringUtils.isBlank(ssl) ? "" : ";ssl=" + ssl);
	}

	public Connection getConnection() throws SQLException {
		// Without a user no credentials are sent at all.
		if (null == user) {
			return DriverManager.getConnection(getUrl());
		}
		return DriverManager.getConnection(getUrl(), user, password);
	}

	public DataSource getDataSource() {
		if (isEmbedded()) {
			final EmbeddedDataSource ds = new EmbeddedDataSource();
			ds.setDatabaseName(dbName);
			ds.setCreateDatabase("create");
			ds.setUser(user);
			ds.setPassword(password);
			return ds;
		}
		final ClientDataSource ds = new ClientDataSource();
		ds.setServerName(serverHost);
		ds.setPortNumber(getServerPort());
		ds.setDatabaseName(dbName);
		ds.setUser(user);
		ds.setPassword(password);
		if (StringUtils.isNotBlank(ssl)) {
			try {
				ds.setSsl(ssl);
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid SSL mode: " + ssl, e);
			}
		}
		return ds;
	}

	/**
	 * Replaces the embedded database by a restored one that waits in the staging directory beside it.
	 * 
	 * @return whether a staged database was moved in
	 */
	public boolean moveStaging() throws IOException {
		if (!isEmbedded()) {
			return false;
		}
		final File current = new File(dbName);
		// The staging directory sits in the same parent directory as the database directory.
		final File staging = new File(current.getParentFile(), STAGING_DIR);
		if (!staging.isDirectory()) {
			return false;
		}
		log.info("Replacing database " + current + " by the restored database " + staging);
		// Deleted first because Files.move without options fails on an existing target. This has
		// to run before anything opens the database.
		FileUtils.deleteDirectory(current);
		Files.move(staging.toPath(), current.toPath());
		return true;
	}

	/** The backups folder in the data directory of the embedded database */
	public Path getDefaultBackupPath() {
		// Example: dbName data/db/zennofen resolves to <working dir>/data/db/zennofen, whose
		// parent's sibling is <working dir>/data/backups.
		return Paths.get(dbName).toAbsolutePath().getParent().resolveSibling("backups");
	}

	private Flyway getFlyway() {
		// Flyway's history and the migrations go to APP. Derby's default schema is the user's
		// name.
		return Flyway.configure().dataSource(getDataSource()).schemas(SCHEMA).locations("classpath:db/migration")
				.load();
	}

	/**
	 * @return the version in the model version table, or null when there is no such table or row
	 */
	private Long readModelVersion() throws SQLException {
		try (Connection conn = getConnection();
				PreparedStatement stmt = conn
						.prepareStatement("SELECT VERSION FROM " + SCHEMA + ".MODELVERSION WHERE ID = ?")) {
			stmt.setLong(1, ModelVersionDao.MODEL_VERSION_ID);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		} catch (SQLException e) {
			// Only a missing table counts as no version; other SQL errors propagate.
			if (SQLSTATE_TABLE_NOT_FOUND.equals(e.getSQLState())) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Migrates the database to the current model version.
	 * 
	 * @return whether any migration ran
	 */
	public boolean checkAndMigrateDatabase()
			throws InconsistentModelVersionException, UnsupportedModelVersionException, SQLException {
		final Long stored = readModelVersion();
		// Checked before migrating, so Flyway never runs on a database newer than this program.
		if (null != stored && stored > ModelVersion.CURRENT_VERSION) {
			throw new UnsupportedModelVersionException(
					"Database model version " + stored + " is newer than " + ModelVersion.CURRENT_VERSION);
		}
		final int executed = getFlyway().migrate().migrationsExecuted;
		if (executed > 0) {
			log.info(executed + " database migration(s) executed");
		}
		checkModelVersion();
		return executed > 0;
	}

	/**
	 * Checks without migrating that the database has the model version of this program, as a client of a
	 * server does.
	 */
	public void checkDatabase() throws UnsupportedModelVersionException {
		try {
			checkModelVersion();
		} catch (InconsistentModelVersionException e) {
			throw new UnsupportedModelVersionException(e.getMessage());
		} catch (SQLException e) {
			throw new PersistenceException("Cannot read the model version", e);
		}
	}

	private void checkModelVersion()
			throws InconsistentModelVersionException, UnsupportedModelVersionException, SQLException {
		final Long stored = readModelVersion();
		final MigrationInfo current = getFlyway().info().current();
		// current() is null when no migration has been applied; the check below then fails.
		final Long migrated = null == current ? null : Long.valueOf(current.getVersion().getVersion());
		// A missing row fails here as inconsistent, before the supported version is compared.
		if (null == stored || !stored.equals(migrated)) {
			throw new InconsistentModelVersionException(
					"Model version " + stored + " does not match the migrated version " + migrated);
		}
		if (!stored.equals(ModelVersion.CURRENT_VERSION)) {
			throw new UnsupportedModelVersionException(
					"Database model version " + stored + ", supported: " + ModelVersion.CURRENT_VERSION);
		}
	}

	/**
	 * @return whether the exception was caused by a refused user name or password
	 */
	public boolean isAuthenticationError(final Exception e) {
		// Walks the whole cause chain, since the SQLException often arrives wrapped.
		for (Throwable t : ExceptionUtils.getThrowableList(e)) {
			if (t instanceof SQLException && SQLSTATE_AUTHENTICATION_FAILED.equals(((SQLException) t).getSQLState())) {
				return true;
			}
		}
		return false;
	}

	public JpaPersistModule getJpaPersistModule() {
		return getJpaPersistModule(null);
	}

	/**
	 * @param properties further persistence unit properties, may be null
	 */
	public JpaPersistModule getJpaPersistModule(final Properties properties) {
		final Properties props = new Properties();
		props.setProperty("jakarta.persistence.jdbc.driver", isEmbedded() ? EMBEDDED_DRIVER : CLIENT_DRIVER);
		props.setProperty("jakarta.persistence.jdbc.url", getUrl());
		if (null != user) {
			props.setProperty("jakarta.persistence.jdbc.user", user);
			// Properties rejects null values with a NullPointerException, so a missing password
			// becomes empty.
			props.setProperty("jakarta.persistence.jdbc.password", StringUtils.defaultString(password));
		}
		if (null != properties) {
			// Caller's properties override the generated driver, URL and credentials.
			props.putAll(properties);
		}
		// the program's single long-lived unit of work begins with the first entity manager
		return new JpaPersistModule(PERSISTENCE_UNIT,
				JpaPersistOptions.builder().setAutoBeginWorkOnEntityManagerCreation(true).build()).properties(props);
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(final String dbName) {
		this.dbName = dbName;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(final String serverHost) {
		this.serverHost = serverHost;
	}

	public int getServerPort() {
		// 1527 when no port was set.
		return null == serverPort ? DEFAULT_PORT : serverPort;
	}

	public void setServerPort(final int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUser() {
		return user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setSsl(final String ssl) {
		this.ssl = ssl;
	}
}
