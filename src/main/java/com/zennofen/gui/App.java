/*
 * Starts either the desktop client or, with the server option, a network database server. Both
 * paths use a fixed order: read the JSON config, derive every directory from the app data
 * directory, then start logging, because the log directory only exists after the directories are
 * set. Each path then opens the Derby database, reads and checks the stored license through
 * short-lived Guice injectors over the JPA persist module, loads OSGi plugins, and builds the
 * final injector from the database, feature, persistence and plugin-overridden customization
 * modules. Most fatal conditions end the process through System.exit instead of propagating
 * exceptions.
 */
package com.zennofen.gui;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.ProvisionException;
import com.google.inject.persist.jpa.JpaPersistModule;
import com.google.inject.util.Modules;
import com.zennofen.config.Config;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.DirectDebitContractDao;
import com.zennofen.dao.LicenseDao;
import com.zennofen.dao.ModelVersionDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.database.DatabaseModule;
import com.zennofen.database.DerbyAuthenticator;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.database.ZennofenServerDerbyAuthenticator;
import com.zennofen.database.InconsistentModelVersionException;
import com.zennofen.database.UnsupportedModelVersionException;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.domain.CountryCode;
import com.zennofen.domain.DirectDebitContract;
import com.zennofen.domain.License;
import com.zennofen.domain.ModelVersion;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.gson.LocalDateTimeCalendarCompatibleTypeAdapter;
import com.zennofen.gui.history.HistoryRebuilder;
import com.zennofen.gui.license.RegisterDialog;
import com.zennofen.gui.support.QuickSupportModule;
import com.zennofen.license.AbstractFeatureModule;
import com.zennofen.license.FeatureManager;
import com.zennofen.license.FeatureSwitcherModule;
import com.zennofen.license.HeartbeatService;
import com.zennofen.license.LicenseManager;
import com.zennofen.license.Release;
import com.zennofen.license.VersionInfo;
import com.zennofen.license.update.ZennofenWsClient;
import com.zennofen.license.update.URLFactoryModule;
import com.zennofen.modules.CustomizationModule;
import com.zennofen.plugin.OsgiContainer;
import com.zennofen.plugin.Plugin;
import com.zennofen.service.AddressBookNormalizationService;
import com.zennofen.service.BackupService;
import com.zennofen.service.RemoteBackupServiceProviderModule;
import com.zennofen.service.UpdateService;
import com.zennofen.startup.Directories;
import com.zennofen.startup.StartupHomeDirNotWritableException;
import com.zennofen.startup.StartupNoHomeDirException;
import com.zennofen.testdata.DirectDebitContractData;
import com.zennofen.testdata.OwnBankAccountData;
import com.zennofen.testdata.PeerBankAccountData;
import com.zennofen.ui.ZennoFenSplash;
import com.zennofen.ui.ZennoFenUi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.OperationNotSupportedException;
import javax.sql.DataSource;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.derby.drda.NetworkServerControl;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.flywaydb.core.api.FlywayException;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds both startup paths. Command-line results live in static fields shared by main, start and
 * stop, while directories, modules and the injector are instance state filled in step by step by
 * run or runServer.
 */
public class App {

    /**
     * Set by readOptions; every later option lookup reads it, so readOptions must run before main,
     * start or runServer use it.
     */
    private static CommandLine commandLine = null;
    private static Options options = null;
    private static final String OPTION_SERVER = "s";
    private static final String OPTION_SERVER_LONG = "server";
    private static final String OPTION_USERKEY = "k";
    private static final String OPTION_USERKEY_LONG = "key";
    private static final String OPTION_DELETEUSERKEY_LONG = "deletekey";
    private static final String OPTION_CONFIG = "c";
    private static final String OPTION_CONFIG_LONG = "config";
    private static final String OPTION_GENKEY_LONG = "genkey";

    /**
     * Instance created by start and read by stop, for launchers that call these two static entry
     * points instead of main.
     */
    private static App appServer = null;

    /**
     * Resolved by readOptions: the explicit -c file, zennofen.conf in the working directory, or
     * null when neither exists and is readable.
     */
    private static Path configPath = null;
    private static String userKey = null;
    private static String deleteUserKey = null;

    static {
        // The server flag takes no value. The key, deletekey, config and genkey options each take
        // one argument, and deletekey and genkey have only long forms.
        App.options = new Options();
        App.options.addOption(App.OPTION_SERVER, App.OPTION_SERVER_LONG, false, "Run ZENNOFEN in server mode");
        App.options.addOption(App.OPTION_USERKEY, App.OPTION_USERKEY_LONG, true, "User key used to register ZENNOFEN");
        App.options.addOption(null, App.OPTION_DELETEUSERKEY_LONG, true, "Delete user key");
        App.options.addOption(App.OPTION_CONFIG, App.OPTION_CONFIG_LONG, true, "ZENNOFEN configuration file");
        App.options.addOption(null, App.OPTION_GENKEY_LONG, true,
                "Generate key pair for ZENNOFEN server. This key should be named keystore.jks and placed in the ZENNOFEN data directory.");
    }

    /**
     * Service-style entry point: parses the arguments, then runs the server setup on a retained
     * instance so stop can reach it later.
     */
    public static void start(String[] args) {
        readOptions(args);
        appServer = new App();
        appServer.runServer();
        log.info("ZENNOFEN server is running");
    }

    /**
     * The args parameter is not used. stopServer ends the process through System.exit.
     */
    public static void stop(String[] args) {
        log.info("ZENNOFEN server is shutting down");
        appServer.stopServer();
        appServer = null;
    }

    /**
     * Parsed JSON configuration. readConfig replaces it with a fresh default Config even when no
     * file is given, so later code can read its fields without a null check.
     */
    private Config config = null;
    private DatabaseModule databaseModule;
    /**
     * Derby network server started by runServer. Its ping and properties drive the startup wait
     * and the port choice.
     */
    private NetworkServerControl serverControl;

    /**
     * Stops the plugin container first, then shuts down Derby. The exit status is 1 only when the
     * container fails to stop.
     */
    private void stopServer() {
        int errCode = 0;

        try {
            osgiContainer.stop();
        } catch (BundleException | InterruptedException e) {
            errCode = 1;
            log.error("OSGi container cannot be stopped.", e);
        }

        // Shutdown the database when server mode is used
        try {
            // Derby reports a successful shutdown by throwing an SQLException, so any exception
            // here is ignored. dbDriver and dbName are only set on the local client path.
            DriverManager.getConnection(dbDriver + dbName + ";shutdown=true");
        } catch (Exception e) {
        }

        log.info("ZENNOFEN server exiting with status code " + errCode);
        
        System.exit(errCode);
    }

    /**
     * Drains one output stream of a child process so the process cannot block on a full pipe. When
     * enabled, each chunk read is logged as text.
     */
    private static class StreamHandlerThread extends Thread {

        private final InputStream inputStream;
        private final boolean enableLogging;

        public StreamHandlerThread(InputStream inputStream, boolean enableLogging) {
            this.inputStream = inputStream;
            this.enableLogging = enableLogging;
        }

        @Override
        public void run() {
            // Reads in chunks of up to 512 bytes and stops only at end of stream (-1). Each chunk
            // is logged separately, so one line of output can span two log entries.
            byte[] buf = new byte[512];
            int len;
            while (true) {
                try {
                    len = inputStream.read(buf);
                    if (-1 == len)
                        break;
                    if (enableLogging)
                        log.info(new String(buf, 0, len));
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Runs the JDK's own keytool to create an RSA key pair in the given keystore file. Returns
     * keytool's exit code, or 1 if it could not be started or waiting was interrupted.
     */
    private static int execKeytool(String keyStore) {
        log.info("Generating keypair for ZENNOFEN server");

        // Builds the keytool path from java.home and the platform separator, for example
        // java.home/bin/keytool, so the tool that comes with the running JRE is used.
        String executable = System.getProperty("java.home") + System.getProperty("file.separator") + "bin"
                + System.getProperty("file.separator") + "keytool";
        log.info("Using keytool: " + executable);
        
        String[] keytoolArgs = new String[] { executable, "-genkeypair", "-keyalg", "RSA", "-keysize", "4096", "-alias",
                "ibancserver", "-validity", "1", "-keystore", keyStore, "-storepass", "KEYSTORE_PASSWORD", "-keypass",
                "KEYSTORE_PASSWORD", "-dname", "CN=www.server.example" };

        Process proc;
        StreamHandlerThread out;
        StreamHandlerThread err;
        int exitVal = 1;

        try {
            // Both output streams are drained on their own threads, started before waitFor.
            // Without that, keytool could fill a pipe and waitFor would never return.
            proc = Runtime.getRuntime().exec(keytoolArgs);

            out = new StreamHandlerThread(proc.getInputStream(), true);
            out.start();

            // Error output is consumed but not logged. The exit code alone decides success.
            err = new StreamHandlerThread(proc.getErrorStream(), false);
            err.start();

            exitVal = proc.waitFor();
            if (exitVal == 0) {
                log.info("Key generated successfully");
            } else {
                log.error("Key could not be generated");
            }

            // Wait until all output has been processed
            out.join();
            err.join();
        } catch (IOException | InterruptedException e) {
            log.error("Exception while executing keytool.", e);
        }

        // Stays 1 when exec or waitFor throws, so the caller exits with failure.
        return exitVal;
    }

    /**
     * Parses the command line into the static fields. Generating a key, a bad argument, or a
     * missing custom config file all end the process here, before any setup.
     */
    public static void readOptions(String[] args) {
        CommandLineParser parser = new DefaultParser();

        try {
            // On a parse error the usage text is printed and the process exits with 1, so
            // commandLine is never left null for the callers.
            commandLine = parser.parse(App.options, args);
        } catch (ParseException e) {
            log.error("Error parsing arguments: " + e.getMessage(), e);
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java -jar this_jar.jar", App.options);
            System.exit(1);
        }

        // Key generation is a standalone command: the process exits with keytool's status and
        // starts nothing else.
        if (commandLine.hasOption(App.OPTION_GENKEY_LONG))
            System.exit(execKeytool(commandLine.getOptionValue(App.OPTION_GENKEY_LONG)));

        // Is null when -c is absent, but it is only used inside the branch where the option is
        // present.
        String configPathStr = commandLine.getOptionValue(App.OPTION_CONFIG);
        if (commandLine.hasOption(App.OPTION_CONFIG)) {
            configPath = FileSystems.getDefault().getPath(configPathStr);
            if (Files.exists(configPath) && configPath.toFile().canRead()) {
                log.info("Custom configuration file: " + configPath.toString());
            } else {
                log.error("Custom configuration file cannot be found: " + configPath.toString());
                System.exit(1);
            }
        } else {
            // Without -c, zennofen.conf in the current working directory is used if it exists and
            // is readable. Otherwise configPath becomes null and defaults apply.
            Path curPath = Paths.get("").toAbsolutePath();
            configPath = curPath.resolve("zennofen.conf");
            if (Files.exists(configPath) && configPath.toFile().canRead()) {
                // Do nothing
            } else {
                configPath = null;
            }
        }

        // The key is only stored here. runServer uses it through registerUsingCmdLineKey when no
        // license is stored yet.
        if (commandLine.hasOption(App.OPTION_USERKEY)) {
            userKey = commandLine.getOptionValue(App.OPTION_USERKEY);
        }

        if (commandLine.hasOption(App.OPTION_DELETEUSERKEY_LONG)) {
            deleteUserKey = commandLine.getOptionValue(App.OPTION_DELETEUSERKEY_LONG);
        }
    }

    /**
     * Chooses server mode with -s and the desktop client otherwise. Both paths run on a fresh
     * instance after the options are parsed.
     */
    public static void main(String[] args) throws Exception {
        readOptions(args);
        if (commandLine.hasOption(App.OPTION_SERVER)) {
            log.info("Running ZENNOFEN in server mode");
            App app = new App();
            app.runServer();
        } else {
            App app = new App();
            app.run(args);
        }
    }

    private void setSystemProperty(String prop, String def) {
        String val = System.getProperty(prop, def);
        System.setProperty(prop, val);
    }

    /**
     * Server path: sets up authentication and the Derby network server, migrates the database
     * embedded, switches to a network connection over SSL, checks that the license allows server
     * mode, loads plugins, and builds the injector. Any failure exits with status 1.
     */
    private void runServer() {
        // Must come before initAppDirs, because config.appDataDir can relocate every directory.
        readConfig();

        try {
            initAppDirs();
        } catch (Exception e) {
            log.error("Error occurred while initializing application directories.", e);
            System.exit(1);
        }

        try {
            // Comes after initAppDirs, since the server log file lives in the log directory set
            // there.
            initLogging(true);
        } catch (IOException e) {
            System.err.println("Error occurred while initializing logging subsystem.");
            System.exit(1);
        }

        log.info("Current working directory: " + Paths.get("").toAbsolutePath());

        if (configPath != null)
            log.info("Custom configuration file: " + configPath.toString());

        if (appDataDir != null)
            log.info("Application data directory: " + appDataDir.toString());

        com.google.inject.Module embeddedDerbyAuthenticationModule;

        // Derby accounts are held by this authenticator. It gets an internal account first, then
        // users from the legacy derby.properties and from users.conf.
        ZennofenServerDerbyAuthenticator authenticator = new ZennofenServerDerbyAuthenticator();
        embeddedDerbyAuthenticationModule = new DerbyAuthenticationModule(authenticator);
        // Only the side effects of building the injector and requesting DerbyAuthenticator matter
        // here; the returned instance is discarded.
        Injector embeddedDerbyAuthenticationInjector = Guice.createInjector(embeddedDerbyAuthenticationModule);
        embeddedDerbyAuthenticationInjector.getInstance(DerbyAuthenticator.class);
        
        // The internal account gets a random UUID password that exists only in this process's
        // memory. It is used below for both the embedded and the network connection.
        String rndPasswd = UUID.randomUUID().toString();
        try {
            authenticator.createUser("zennofen", rndPasswd);
        } catch (ZennofenServerDerbyAuthenticator.UserAlreadyExistsException e) {
            log.error("Failed to initialize authentication", e);
            System.exit(1);
        }

        // Startup needs at least one of the two user sources to load without an IOException. A
        // missing file just leaves this flag unchanged.
        boolean usersLoaded = false;
        try {
            // Old authentication method
            File derbyPropertiesFile = new File(dbDir.getParentFile(), "derby.properties");
            try {
                // Legacy source: derby.properties next to the database folder, that is, in the
                // parent of dbDir.
                authenticator.loadDerbyPropertiesFile(derbyPropertiesFile);
                usersLoaded = true;

                final int numUsers = authenticator.getUsersLoadedFromDerbyProperties();
                if (numUsers > 0)
                    log.warn(numUsers + " user(s) loaded from deprecated derby.properties file");
            } catch (IOException e) {
            }

            // New authentication method
            try {
                // users.conf in the app data directory. A username already defined by either
                // source throws UserAlreadyExistsException, which ends startup.
                authenticator.loadUsersFile(usersFilePath);
                usersLoaded = true;
            } catch (IOException e) {
            }

        } catch (ZennofenServerDerbyAuthenticator.UserAlreadyExistsException e) {
            log.error("Duplicate username: " + e.getUsername());
            System.exit(1);
        }

        if(!usersLoaded) {
            log.error("Cannot start ZENNOFEN Server: no users defined");
            System.exit(1);
        }
        
        Connection testConn = null;
        try {
            // Turns on authentication, names the authenticator class as provider, uses basic SSL
            // on all interfaces, and points Derby at the server keystore. Command-line -D values
            // take priority through setSystemProperty.
            setSystemProperty("derby.connection.requireAuthentication", "true");
            setSystemProperty("derby.authentication.provider", DerbyAuthenticator.class.getCanonicalName());
            setSystemProperty("derby.drda.sslMode", "basic");
            setSystemProperty("derby.drda.host", "0.0.0.0");
            setSystemProperty("javax.net.ssl.keyStore", keystorePath.getAbsolutePath());
            setSystemProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");

            // Database path
            System.setProperty("derby.system.home", dbDir.getParent());

            // derby.system.home is set just before the start, so the database name current
            // resolves inside the parent of dbDir.
            serverControl = new NetworkServerControl();
            serverControl.start(null);

            // Wait until server is running
            int delay = 100;
            boolean connected = false;
            Exception lastDbException = null;
            // Exponential backoff: sleeps of 100, 200, 400, 800, 1600, 3200 and 6400 ms, then the
            // delay becomes 12800 and the loop ends. That gives seven pings and about 12.7 s of
            // waiting before giving up.
            while (delay < 10000) {
                try {
                    log.info("Waiting " + delay + "ms");
                    Thread.sleep(delay);
                    delay *= 2;
                } catch (Exception e) {
                }
                try {
                    serverControl.ping();
                    log.info("Server pinged successfully");
                    connected = true;
                    lastDbException = null;
                    break;
                } catch (Exception e) {
                    lastDbException = e;
                    log.error("Cannot ping database server. " + e.getMessage());
                }
            }

            if (!connected) {
                if (null != lastDbException)
                    log.error("Unable to ping database", lastDbException);
                throw new SQLException("Unable to ping database");
            }

            // Uses the port the running server reports. A missing property is read as 1527, and a
            // value that cannot be parsed leaves DerbyDatabase.DEFAULT_PORT.
            Properties currentProps = serverControl.getCurrentProperties();
            int port = DerbyDatabase.DEFAULT_PORT;
            try {
                port = Integer.parseUnsignedInt(currentProps.getProperty("derby.drda.portNumber", "1527"));
            } catch (Exception e) {
                log.info("Port not specified in derby properties. Using default: " + port);
            }
            log.info("Using derby server port " + port);

            // First connects directly (embedded) by absolute path. Migration runs on this
            // connection, before any client can use the network server.
            DerbyDatabase db = new DerbyDatabase();
            db.setDbName(dbDir.getAbsolutePath());

            db.setUser("zennofen");
            db.setPassword(rndPasswd);

            // Opens and closes a connection only to prove that the internal account can log in.
            db.getConnection().close();

            this.databaseModule = new DatabaseModule(db);
            this.persistModule = db.getJpaPersistModule(null);
            // This DerbyDatabase's modules are replaced below. Only the migration uses the
            // embedded connection.
            db.checkAndMigrateDatabase();

            // Second connection to the same database through the local network server and basic
            // SSL. Its modules are the ones the rest of the server uses.
            db = new DerbyDatabase("localhost", port);
            db.setDbName("current");
            db.setUser("zennofen");
            db.setPassword(rndPasswd);
            db.setSsl("basic");

            DataSource ds = db.getDataSource();
            testConn = ds.getConnection();
            testConn.close();
            testConn = null;

            this.databaseModule = new DatabaseModule(db);
            this.persistModule = db.getJpaPersistModule(null);

        } catch (Exception e) {
            log.error("Unable to initialize database connection", e);
            System.exit(1);
        } finally {
            // Only reached with a non-null connection if an exception came between opening and
            // closing the test connection.
            if (testConn != null) {
                try {
                    testConn.close();
                } catch (SQLException e) {
                    log.error("Unable to close test connection", e);
                }
                testConn = null;
            }
        }

        // Initialize persistence module and check license to see if plugins are allowed in server mode
        try {
            // Short-lived injector used only to read the license before plugins are known.
            // URLFactoryModule is included because command-line registration contacts the license
            // web service.
            Injector licInjector = Guice.createInjector(persistModule, new URLFactoryModule());
            licInjector.getInstance(Initializer.class);

            LicenseDao dao = licInjector.getInstance(LicenseDao.class);
            License license = dao.getLicense();

            // With no stored license, the -k key (if given) is used to fetch and store one, and
            // the license is then read again.
            if (license == null) {
                registerUsingCmdLineKey(licInjector);
                license = dao.getLicense();
            }

            // -deletekey is a one-shot command: the license is removed only if its user key
            // matches exactly, and the process exits with 0 either way. With no license at all,
            // the invalid-license check below exits with 1 instead.
            if (null != license && !StringUtils.isEmpty(deleteUserKey)) {
                if (StringUtils.equals(license.getUserKey(), deleteUserKey)) {
                    log.info("Removing license with userkey " + deleteUserKey);
                    dao.removeGeneric(license);
                } else {
                    log.info("License with userkey " + deleteUserKey + " does not exist.");
                }
                System.exit(0);
            }

            // The server starts only when a license exists, passes verify, and is a server
            // license. Each failure exits with 1.
            if (null == license || !license.verify()) {
                log.error("Cannot find a valid license. Install a valid server license first.");
                System.exit(1);
            } else {
                if (!license.isServerLicense()) {
                    log.error("The license that is currently installed does not support server mode");
                    System.exit(1);
                }
            }

            log.info("Valid server license found (" + license.getSerial() + " / " + license.getUserKey() + "). Registered to " + license.getName() + ".");

            osgiContainer = OsgiContainer.getInstance();
            // true asks the container to load plugins in server mode. Unlike the client, the
            // server refuses to run with any plugin missing.
            List<String> notLoaded = osgiContainer.loadPlugins(pluginDir, license, true);
            if (notLoaded.size() > 0) {
                log.error("Not all plugins could be loaded. Exiting...");
                System.exit(1);
            }
        } catch (Exception e) {
            log.error("Error while loading plugins", e);
            System.exit(1);
        }

        // Start plugins
        List<Plugin> plugins = new ArrayList<Plugin>();
        try {
            // A null filter matches every registered Plugin service. Because of that, the
            // InvalidSyntaxException branch is not expected and is ignored.
            Collection<ServiceReference<Plugin>> refs = osgiContainer.getFramework().getBundleContext()
                    .getServiceReferences(Plugin.class, null);
            for (Iterator<ServiceReference<Plugin>> iterator = refs.iterator(); iterator.hasNext();) {
                ServiceReference<Plugin> s = iterator.next();
                Plugin p = osgiContainer.getFramework().getBundleContext().getService(s);
                plugins.add(p);
            }
        } catch (InvalidSyntaxException e) {
        }

        // Initialize injector with all modules
        try {
            // Each plugin module overrides the modules before it, so later plugins win. Example:
            // if CustomizationModule, plugin A and plugin B all bind the same type, B's binding is
            // used.
            com.google.inject.Module customModule = new CustomizationModule() ;
            // Include extra modules for plugins
            for (Plugin p : plugins) {
                com.google.inject.Module m = p.getModule();
                if (m != null) {
                    customModule = Modules.override(customModule).with(p.getModule());
                }
            }

            // Throws LicenseExpiredException when the license's support ended before the newest
            // release date. The server then exits without building the injector.
            checkAllowedVersion();
            AbstractFeatureModule featureModule = checkProduct();

            // persistModule here is the network-client module. The Initializer instance starts JPA
            // and is kept in jpaInitializer.
            injector = Guice.createInjector(databaseModule, featureModule, persistModule, customModule);
            jpaInitializer = injector.getInstance(Initializer.class);

            osgiContainer.setInjector(injector);

        } catch (LicenseExpiredException e) {
            License lic = injector.getInstance(LicenseDao.class).getLicense();
            log.error("License expired - " + (lic != null ? lic.getSerial() : ""));
            System.exit(1);
        } catch (Exception e) {
            log.error("Error while initializing Guice injector", e);
            System.exit(1);
        }
    }

    /**
     * Used only when no license is stored. Sends the -k user key and this installation's metadata
     * JSON to the license web service, and stores the returned license only if it passes verify.
     * Failures are logged, so the caller's own license check decides what happens next.
     */
    protected void registerUsingCmdLineKey(Injector licInjector) {
        if (StringUtils.isEmpty(userKey))
            return;

        try {
            UpdateService updateService = licInjector.getInstance(UpdateService.class);
            ZennofenWsClient uc = licInjector.getInstance(ZennofenWsClient.class);
            String md = updateService.getMetaData().toJson();
            // An empty or null reply means no license for this key, and nothing is stored.
            String licStr = uc.getUpdater().getLicenseByUserKey(userKey, md);
            if (StringUtils.isEmpty(licStr))
                return;
            License lic = LicenseManager.fromJson(licStr);
            if (null != lic && lic.verify()) {
                LicenseDao dao = licInjector.getInstance(LicenseDao.class);
                dao.merge(lic);
            }
        } catch (Exception e) {
            log.error("Cannot register using key \"" + userKey + "\"", e);
        }
    }

    /**
     * Desktop client path, run in this order: config, directories, locale, logging, splash,
     * database connection, migration, license, plugins, injector, license expiry handling, client
     * heartbeat, pending update tasks, and finally the UI. After the UI returns it saves settings,
     * shuts down Derby and the plugin container, then exits.
     */
    public void run(String[] args) {
        boolean movedFromStaging = false;

        // Defaults SWT_GTK3 to 0 only when neither the environment nor a system property sets it,
        // so the user's choice is kept.
        if ((null == System.getenv("SWT_GTK3")) && (null == System.getProperty("SWT_GTK3"))) {
            System.setProperty("SWT_GTK3", "0");
        }

        // setLocale needs appDataConfigPath from initAppDirs, and fixDecimalSeparator must follow
        // setLocale because it checks the locale that is finally in effect.
        readConfig();
        try {
            initAppDirs();
            setLocale();
            fixDecimalSeparator();
        } catch (StartupNoHomeDirException e) {
            showStartupError(NLS.bind(Messages.App_startup_dataNotFound, e.getPath()));
            System.exit(e.getExitCode());
        } catch (StartupHomeDirNotWritableException e) {
            showStartupError(NLS.bind(Messages.App_startup_readOnly, e.getPath()));
            System.exit(e.getExitCode());
        } catch (IOException e) {
            showStartupError(Messages.App_startup_readOnlyDirs);
            System.exit(1);
        }

        try {
            // A logging failure is shown to the user, but startup continues.
            initLogging();
        } catch (IOException e) {
            showStartupError(Messages.App_startup_readOnlyLogs);
        }

        Display.setAppName("ZENNOFEN");
        // Building the splash replaces the injector field. The real injector is assigned later.
        openSplash();

        userInterface = null;

        DerbyDatabase db = null;
        Connection testConn = null;

        AtomicReference<Boolean> hasMigratedRef = new AtomicReference<Boolean>(false);

        try {
            db = new DerbyDatabase();
            db.setDbName(dbDir.getAbsolutePath());

            // Check if client is allowed to connect
            boolean testConnOk = false;
            // The server path prompts for credentials and allows three attempts. A local database
            // gets a single attempt, because retrying cannot help if the database is held by
            // another instance.
            int retries = 1;
            if (config.server != null)
                retries = 3; // Only provide more than one try when connecting to the server
            for (int i = 0; i < retries; ++i) {
                try {
                    if (config.server != null) {
                        // Connect to server
                        db = new DerbyDatabase(config.server, config.port);
                        db.setDbName("current");
                        db.setSsl("basic");

                        closeSplash();

                        // Ask user for login credentials
                        UsernamePasswordDialog dlg = new UsernamePasswordDialog(null);
                        // The splash is closed first so the credentials dialog is not hidden
                        // behind it. Cancelling the dialog ends the process.
                        dlg.setHost(config.server);
                        if (config.port != null)
                            dlg.setPort(config.port);

                        if (dlg.open() != Window.OK) {
                            log.info("User did not provide credentials. Exiting.");
                            System.exit(1);
                        }

                        db.setServerHost(dlg.getHost());
                        db.setServerPort(dlg.getPort());
                        db.setUser(dlg.getUser());
                        db.setPassword(dlg.getPassword());
                    } else {
                        // Remembers whether a staged database was moved into place, so stale
                        // backup snapshots are cleaned up later. The driver prefix and name are
                        // kept for the embedded shutdown URL.
                        movedFromStaging = db.moveStaging();
                        dbDriver = "jdbc:derby:";
                        dbName = db.getDbName();
                    }

                    // Test the connection
                    testConn = db.getConnection();
                    testConn.close();
                    testConn = null;

                    // A non-blank server host means a network connection; otherwise the database
                    // is local.
                    if (StringUtils.isNotBlank(db.getServerHost())) {
                        log.info("Connected successfully to ZENNOFEN server " + db.getUser() + "@" + db.getServerHost()
                                + ":" + db.getServerPort());
                    } else {
                        log.info("Connected successfully to ZENNOFEN database " + db.getDbName());
                    }
                    testConnOk = true;
                    break;
                } catch (Exception e) {
                    // A failed login shows the incorrect-login dialog and goes to the next
                    // attempt. A local failure is reported as another instance already running.
                    if (db.isAuthenticationError(e)) {
                        log.error("Cannot connect to ZENNOFEN server " + db.getUser() + "@" + config.server + ":"
                                + config.port, e);
                        MessageDialog.openError(null, Messages.App_startup_serverConnectionErrorLoginIncorrect_title,
                                Messages.App_startup_serverConnectionErrorLoginIncorrect);
                    } else {
                        if (StringUtils.isNotBlank(db.getServerHost())) {
                            log.error("Cannot connect to ZENNOFEN server " + db.getUser() + "@" + config.server + ":"
                                    + config.port, e);
                            MessageDialog.openError(null, Messages.App_startup_serverConnectionError_title,
                                    Messages.App_startup_serverConnectionError);
                        } else {
                            log.error("Cannot connect to ZENNOFEN database " + db.getDbName());
                            showStartupError(Messages.App_startup_alreadyRunning);
                        }
                    }
                }
            }
            // Reached after every attempt has failed: three for a server, one for a local
            // database.
            if (!testConnOk) {
                log.error("Connection with ZENNOFEN database could not be established. Exiting.");
                System.exit(1);
            }

            // These two modules are built from whichever DerbyDatabase passed the test, local or
            // remote.
            databaseModule = new DatabaseModule(db);
            persistModule = db.getJpaPersistModule();

            // Migrate database to latest version when running in local mode
            if (config.server == null) {
                // The dialog does not open when run starts. A daemon timer opens it on the UI
                // thread after 10 s (10 * 1000 ms), so a quick check never flashes a dialog, while
                // a long migration gets visible progress.
                ProgressMonitorDialog dlg = new ProgressMonitorDialog(null);

                TimerTask showDelayedTask = new TimerTask() {

                    @Override
                    public void run() {
                        Display.getDefault().asyncExec(new Runnable() {

                            @Override
                            public void run() {
                                closeSplash();
                                dlg.setOpenOnRun(true);
                                dlg.open();
                            }
                        });
                    }
                };

                // The worker releases the semaphore in its finally block, so the acquire below
                // always returns, even on failure. errMsg carries the user message from the worker
                // thread back to this thread.
                final Semaphore semaphore = new Semaphore(0);
                final AtomicReference<String> errMsg = new AtomicReference<>(null);

                try {
                    final DerbyDatabase finalDb = db;
                    dlg.setOpenOnRun(false);
                    new Timer(true).schedule(showDelayedTask, 10 * 1000);
                    // Forked (true) and not cancelable (false). Exceptions are caught inside the
                    // runnable and turned into errMsg, so the catch below only sees dialog-level
                    // failures.
                    dlg.run(true, false, new IRunnableWithProgress() {

                        @Override
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                            try {
                                // true when a migration was applied. Later that triggers a license
                                // update check, since a new model version may need a newer
                                // license.
                                hasMigratedRef.set(finalDb.checkAndMigrateDatabase());
                            } catch (InconsistentModelVersionException e) {
                                log.error("ZENNOFEN cannot be started.", e);
                                errMsg.set(Messages.App_startup_inconsistentDatabase);
                            } catch (UnsupportedModelVersionException e) {
                                log.error("ZENNOFEN cannot be started.", e);
                                errMsg.set(Messages.App_startup_outdatedVersion);
                            } catch (Exception e) {
                                log.error("ZENNOFEN cannot be started.", e);
                                if (config.server != null)
                                    errMsg.set(Messages.App_startup_serverConnectionError);
                                else
                                    errMsg.set(Messages.App_startup_alreadyRunning);
                            } finally {
                                semaphore.release();
                            }
                        }
                    });
                } catch (InvocationTargetException | InterruptedException e) {
                    log.error("Error while checking/migrating database", e);
                    System.exit(1);
                }

                // Wait until task is done and close the dialog
                semaphore.acquire();
                // Cancels the delayed open if it has not fired yet, then closes the dialog in case
                // it did.
                showDelayedTask.cancel();
                dlg.close();

                if (errMsg.get() != null) {
                    showStartupError(errMsg.get());
                    System.exit(1);
                }
            } else {
                // No migration on the client
                db.checkDatabase(); // Check if the version is ok
            }

        } catch (UnsupportedModelVersionException e) {
            // Indicate that this version is no longer supported.
            showStartupError(Messages.App_startup_outdatedVersion);
            // Reached on the remote path, where checkDatabase finds a model version this client
            // does not support.
            System.exit(1);
        } catch (ProvisionException | InterruptedException e) {
            log.error("ZENNOFEN cannot be started.", e);
            if (config.server != null)
                showStartupError(Messages.App_startup_serverConnectionError);
            else
                showStartupError(Messages.App_startup_alreadyRunning);
            System.exit(1);
        } catch (FlywayException e) {
            showStartupError(Messages.App_startup_databaseUpdateFailed);
            log.error("An error occurred while trying to upgrade the database", e.getCause());
            System.exit(1);
        } finally {
            if (testConn != null) {
                try {
                    testConn.close();
                } catch (SQLException e) {
                    log.error("Unable to close test connection", e);
                }
                testConn = null;
            }
        }

        Set<License> clientLicenses = null;
        boolean licenseExpired = false;
        // Load OSGi plugins
        try {
            // Temporary injector used only to read the license before plugins and features are
            // known.
            Injector licInjector = Guice.createInjector(persistModule);
            licInjector.getInstance(Initializer.class);
            LicenseDao dao = licInjector.getInstance(LicenseDao.class);
            License license = dao.getLicense();
            // A missing or unverifiable license opens registration. The invalid entity is detached
            // first so the next getLicense reads fresh data. Leaving the dialog still without a
            // valid license exits with 0.
            if (license == null || !license.verify()) {
                if (license != null)
                    dao.detach(license);

                closeSplash();
                register(true);

                license = dao.getLicense();

                // Quit the application when it could not be registered.
                if (null == license || !license.verify())
                    System.exit(0);
            }

            if (config.server != null) {
                // For a server connection, this client needs a local license file allowed for the
                // server's license. If none is allowed, startup stops.
                LicenseManager.readClientLicenses(licenseDir.toPath());
                clientLicenses = LicenseManager.getAllowedClientLicenseForServer(license);
                if (clientLicenses.isEmpty()) {
                    log.error("This client is not licensed for server with serial " + license.getSerial());
                    showStartupError(NLS.bind(Messages.App_startup_clientNotLicensed_text, license.getSerial()));
                    System.exit(1);
                }
            }

            osgiContainer = OsgiContainer.getInstance();
            // false loads plugins in client mode. Unlike the server, the client continues after
            // listing plugins that could not be loaded.
            List<String> notLoaded = osgiContainer.loadPlugins(pluginDir, license, false);
            if (notLoaded.size() > 0)
                showPluginsNotLoaded(notLoaded);

        } catch (BundleException e) {
            showStartupError(Messages.App_startup_osgi_startupFailed);
            log.error("Cannot OSGi container", e);
            System.exit(1);
        } catch (OperationNotSupportedException e) {
            showStartupError(Messages.App_startup_osgi_invalidProvider);
            log.error("Cannot find a valid OSGi provider", e);
            System.exit(1);
        } catch (Exception e) {
            showStartupError(Messages.App_startup_unexpectedException);
            log.error("Unexpected exception", e);
            System.exit(1);
        }

        // Start plugins
        List<Plugin> plugins = new ArrayList<Plugin>();
        try {
            // Same plugin collection as on the server path: a null filter returns every Plugin
            // service.
            Collection<ServiceReference<Plugin>> refs = osgiContainer.getFramework().getBundleContext()
                    .getServiceReferences(Plugin.class, null);
            for (Iterator<ServiceReference<Plugin>> iterator = refs.iterator(); iterator.hasNext();) {
                ServiceReference<Plugin> s = iterator.next();
                Plugin p = osgiContainer.getFramework().getBundleContext().getService(s);
                plugins.add(p);
            }
        } catch (InvalidSyntaxException e) {
        }

        // Initialize injector with all modules
        try {
            // Include extra modules for plugins
            com.google.inject.Module customModule = new CustomizationModule();
            for (Plugin p : plugins) {
                com.google.inject.Module m = p.getModule();
                if (m != null) {
                    customModule = Modules.override(customModule).with(p.getModule());
                }
            }

            // Chooses the feature module from the stored license, so the licensed product decides
            // which features are bound.
            AbstractFeatureModule featureModule = checkProduct();

            // Preferences dir
            GuiPreferencesModule guiPreferencesModule = new GuiPreferencesModule(this.preferencesDir,
                    GuiPreferencesManagerImpl.class);

            // preferencesDir may be null when initAppDirs could not create it or it is not
            // writable.
            injector = Guice.createInjector(databaseModule, new GuiModule(), featureModule, persistModule,
                    new URLFactoryModule(), customModule, new RemoteBackupServiceProviderModule(),
                    new QuickSupportModule(), guiPreferencesModule, new FeatureSwitcherModule());
            jpaInitializer = injector.getInstance(Initializer.class);

            osgiContainer.setInjector(injector);

            userInterface = injector.getInstance(ZennoFenUi.class);
            FeatureManager featureManager = injector.getInstance(FeatureManager.class);
            // Connected clients may neither back up nor remove the license; both stay with the
            // server installation.
            featureManager.setAlwaysEnableBatchRemove(config.alwaysEnableBatchRemove);
            if (null != config.server) {
                featureManager.setBackupAllowed(false);
                featureManager.setLicenseRemovalAllowed(false);
            }
            ApplicationSettingsDao dao = injector.getInstance(ApplicationSettingsDao.class);

            // Only the call's side effect matters; the returned settings are not used here.
            // checkAllowedVersion then sets licenseExpired through the catch below when support
            // has ended.
            dao.getApplicationSettings();
            checkAllowedVersion();

            // After a staged database was moved in, backup snapshots that are no longer available
            // locally are removed. A failure is logged but does not stop startup.
            if (movedFromStaging) {
                BackupService backupService = injector.getInstance(BackupService.class);
                try {
                    log.info("Removing snapshots that are not locally available");
                    backupService.cleanupSnapshots();
                } catch (Exception e) {
                    log.error("Removing old snapshots failed: ", e);
                }
            }

            // Test data is generated only when the system property is exactly true.
            String genTestData = System.getProperty("com.zennofen.gentestdata", "false");
            if (genTestData.equals("true")) {
                log.warn("Generating test data. This should never happen in production.");
                generateTestData();
            }
        } catch (CreationException e) {
            showStartupError(Messages.App_startup_invalidConfiguration);
            log.error("Guice CreationException: Check if CustomizationModule is complete.", e);
            System.exit(1);
        } catch (ProvisionException e) {
            log.error("Guice ProvisionException.", e);
            showStartupError(Messages.App_startup_alreadyRunning);
        } catch (LicenseExpiredException e) {
            licenseExpired = true;
        }

        // This is done when the license expires
        // This may also happen when updates with new database model versions are available
        if (licenseExpired || hasMigratedRef.get()) {
            // Runs when the license support date is too old or a migration just ran. First it
            // tries to download an updated license and checks it again; if that still fails, it
            // asks the user to register.
            boolean licPassed = false;

            closeSplash();

            try {
                // Check for an updated license
                final UpdateService updateService = injector.getInstance(UpdateService.class);
                final ZennofenWsClient uc = injector.getInstance(ZennofenWsClient.class);

                // A network failure while updating is wrapped in InvocationTargetException and
                // only logged. The recheck below then decides the outcome.
                ProgressMonitorDialog dlg = new ProgressMonitorDialog(null);
                try {
                    dlg.run(true, false, new IRunnableWithProgress() {

                        @Override
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
                            try {
                                updateService.updateLicense(uc.getUpdater());
                            } catch (Exception e) {
                                throw new InvocationTargetException(e);
                            }
                            monitor.done();
                        }
                    });
                } catch (InvocationTargetException e) {
                    log.error("License expired - Could not connect to update server.");
                }
                // Throws again while the license is still too old, leaving licPassed false.
                checkAllowedVersion(); // throws exception again
                licPassed = true;

            } catch (LicenseExpiredException ex) {
                log.error("License expired - Up to date license expired");
            } catch (InterruptedException ex) {
                log.error("License expired - Could not connect to update server");
            }

            // Ask the user to register when the license is still expired or needs to be upgraded
            if (!licPassed) {
                // After showing the expiry message and registration, a missing or unverifiable
                // license exits with 0. A valid license whose support still ends before the
                // release exits with 1.
                LicenseDao dao = injector.getInstance(LicenseDao.class);
                License lic = dao.getLicense();
                log.error("License expired - " + (lic != null ? lic.getSerial() : ""));
                closeSplash();
                showStartupError(Messages.App_licenseExpired_text);
                register(true);

                lic = dao.getLicense();

                // Quit the application when it could not be registered.
                if (null == lic || !lic.verify())
                    System.exit(0);
                else {
                    try {
                        checkAllowedVersion();
                    } catch (Exception ex) {
                        System.exit(1);
                    }
                }
            }
        }

        // Start the client
        if (userInterface == null) {
            // Reached when building the injector or the UI failed without exiting earlier, for
            // example after a ProvisionException.
            System.exit(1);
        }

        HeartbeatService heartbeat = null;
        boolean clientOk = true;
        // Only set for server connections. Each allowed client license gets a fresh
        // HeartbeatService, and the first one that validates is started and kept. If every one
        // fails, clientOk stays false and startup stops. Local use skips this loop, so clientOk
        // stays true.
        if (null != clientLicenses) {
            // Client licenses where loaded earlier
            for (License clientLicense : clientLicenses) {
                heartbeat = injector.getInstance(HeartbeatService.class);
                heartbeat.setDatabase(db);
                heartbeat.setClientLicense(clientLicense);
                if (!heartbeat.validateClient()) {
                    clientOk = false;
                } else {
                    // TODO Add support for multiple clients. For now, the first allowed one is used.
                    clientOk = true;

                    log.info("Using client license: " + clientLicense.getSerial());
                    heartbeat.startService();
                    break;
                }
            }
        }

        if (!clientOk) {
            showStartupError(Messages.App_startup_clientNotAllowed);
            System.exit(1);
        }

        // Normalize address book when requested
        try {
            // Runs pending post-update work before the UI appears. A failure is only logged, so
            // the UI still starts.
            finalizeUpdate();
        } catch (Exception e) {
            log.error("Failure while normalizing address book", e);
        }

        boolean unexpectedError = false;
        try {
            closeSplash();
            // Returns when the UI ends, and shutdown follows. An exception here skips saving
            // settings but still stops the heartbeat, the database and the plugins.
            userInterface.start();
            log.info("Shutting down");
        } catch (Exception e) {
            unexpectedError = true;
            log.error("Unexpected error occured. Shutting down", e);
            e.printStackTrace();
        } finally {
            if (null != heartbeat)
                heartbeat.stopService();
            // Do not save anything when an unexpected error occurred.
            if (!unexpectedError) {
                // Settings are written only after a normal UI exit, so a crash does not overwrite
                // the saved language with possibly inconsistent state.
                try {
                    saveSettingsToDisk();
                } catch (IOException e) {
                    log.error("Error occured while writing settings to disk.", e);
                }
            }

            // Shutdown the database
            try {
                // Only shuts down an embedded database. Derby signals a successful shutdown with
                // an SQLException, so all exceptions here are ignored.
                DriverManager.getConnection(dbDriver + dbName + ";shutdown=true");
            } catch (Exception e) {
            }

            // Exit OSGi container
            try {
                // The plugin container is stopped last, after the database. A failure exits with 1
                // instead of the normal 0.
                osgiContainer.stop();
            } catch (BundleException | InterruptedException e) {
                log.error("OSGi container cannot be stopped. Terminating application now.", e);
                System.exit(1);
            }
        }
        log.info("Shutdown completed");
        System.exit(0);
    }

    /**
     * Runs one-shot tasks requested through application settings. Each flag is cleared and merged
     * before its task runs, so a task that crashes is not repeated on the next start.
     */
    private void finalizeUpdate() throws Exception {
        ApplicationSettingsDao settingsDao = injector.getInstance(ApplicationSettingsDao.class);
        ApplicationSettings settings = settingsDao.getApplicationSettings();
        if (settings.isNormalizeAddressBookOnStartup()) {
            settings.setNormalizeAddressBookOnStartup(false);
            settingsDao.merge(settings);
            AddressBookNormalizationService srv = injector.getInstance(AddressBookNormalizationService.class);
            srv.run();
        }

        // History can also be rebuilt by starting with -Dcom.zennofen.txhistory.rebuild=true.
        // Every peer bank account is passed, with null as the first argument.
        if (settings.isRebuildHistory() || StringUtils.equals("true", System.getProperty("com.zennofen.txhistory.rebuild", ""))) {
            settings.setRebuildHistory(false);
            settingsDao.merge(settings);
            HistoryRebuilder historyRebuilder = injector.getInstance(HistoryRebuilder.class);
            historyRebuilder.run(null, injector.getInstance(PeerBankAccountDao.class).findAll());
        }
    }

    /**
     * Shows the registration dialog synchronously on the UI thread, using its own injector.
     * overwrite is passed to the dialog. If the dialog reports that a restart is needed, the
     * process exits with 0; other errors are only logged.
     */
    private void register(final boolean overwrite) {

        Display display = Display.getDefault();
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                try {
                    // The database module is included in addition to the persist module, giving
                    // the dialog the same database setup as the main injector.
                    Injector registerInjector = Guice.createInjector(databaseModule, App.this.persistModule,
                            new URLFactoryModule(), new RemoteBackupServiceProviderModule());

                    registerInjector.getInstance(Initializer.class);
                    UpdateService updateService = registerInjector.getInstance(UpdateService.class);

                    LicenseDao licenseDao = registerInjector.getInstance(LicenseDao.class);

                    RegisterDialog regDlg = new RegisterDialog(null, licenseDao, updateService,
                            registerInjector.getInstance(ZennofenWsClient.class), registerInjector, false, overwrite);
                    regDlg.open();

                    if (regDlg.isRestartRequired()) {
                        log.info("Restart after registration is required. Shutting down.");
                        System.exit(0);
                    }

                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });
    }

    /**
     * Writes a new Config containing only the UI language to zennofen.conf in the app data
     * directory, replacing the whole file. setLocale reads this file on the next start. With no
     * language set, an empty config is written.
     */
    private void saveSettingsToDisk() throws IOException {
        ApplicationSettingsDao dao = injector.getInstance(ApplicationSettingsDao.class);
        ApplicationSettings settings = dao.getApplicationSettings();
        Config cfg = new Config();
        if (null != settings.getUiLanguage())
            cfg.language = settings.getUiLanguage().name();
        Gson gson = new GsonBuilder().setPrettyPrinting()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeCalendarCompatibleTypeAdapter()).create();
        String cfgStr = gson.toJson(cfg);

        // Files.write with no options creates the file or truncates an existing one.
        java.nio.file.Files.write(appDataConfigPath.toPath(), cfgStr.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Loads the optional JSON config given by configPath and applies its whitelisted JVM
     * parameters as system properties. Any read or parse error exits with 1.
     */
    private void readConfig() {
        BufferedReader reader = null;
        // Starts from defaults, so config is non-null when no file is given.
        config = new Config();

        try {
            if (configPath != null) {
                reader = Files.newBufferedReader(configPath, Charset.forName("UTF-8"));
                Gson gson = new Gson();
                config = gson.fromJson(reader, Config.class);

                if (null != config.jvmParameters) {
                    // Only keys listed in Config.allowedJVMParameters become system properties;
                    // other keys are ignored.
                    List<String> allowedKeys = Arrays.asList(Config.allowedJVMParameters);
                    for (String key : config.jvmParameters.keySet()) {
                        if (allowedKeys.contains(key))
                            System.setProperty(key, config.jvmParameters.get(key));
                    }

                    // Defaults java.net.useSystemProxies to true unless the config sets it. This
                    // only happens when the config has a jvmParameters section.
                    String useSystemProxies = "java.net.useSystemProxies";
                    if (null == config.jvmParameters.get(useSystemProxies))
                        System.setProperty(useSystemProxies, "true");
                }
            }
        } catch (Exception e) {
            log.error("Cannot read configuration file.", e);
            System.exit(1);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
        }
    }

    /**
     * Fills an empty database with sample data: 5 direct debit contracts, 5 own bank accounts
     * paired with them by index, and 100 peer accounts. If any of the three tables already has
     * rows, nothing is inserted.
     */
    private void generateTestData() {
        final DirectDebitContractDao contractDao = injector.getInstance(DirectDebitContractDao.class);
        final OwnBankAccountDao ownBankAccountDao = injector.getInstance(OwnBankAccountDao.class);
        final PeerBankAccountDao peerBankAccountDao = injector.getInstance(PeerBankAccountDao.class);

        if (contractDao.countAll() == 0 && ownBankAccountDao.countAll() == 0 && peerBankAccountDao.countAll() == 0) {
            final DirectDebitContractData contractData = injector.getInstance(DirectDebitContractData.class);
            final OwnBankAccountData ownBankAccountData = injector.getInstance(OwnBankAccountData.class);
            final PeerBankAccountData peerBankAccountData = injector.getInstance(PeerBankAccountData.class);
            try {
                log.warn("Generating test direct debit contracts");
                contractData.createTestObjects(5);

                log.warn("Generating test own bank accounts");
                ownBankAccountData.createTestObjects(5);

                // Associate contracts with own bank accounts
                List<DirectDebitContract> allContracts = contractDao.findAll();
                // Pairing by index needs at least as many own accounts as contracts. Right after
                // creating 5 of each, contract i is linked to account i for i from 0 to 4.
                List<OwnBankAccount> allOba = ownBankAccountDao.findAll();
                for (int i = 0; i < allContracts.size(); i++) {
                    allOba.get(i).setDirectDebitContract(allContracts.get(i));
                    ownBankAccountDao.merge(allOba.get(i));
                }

                log.warn("Generating test peer bank accounts");
                peerBankAccountData.createTestObjects(100);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            log.warn("Database is not empty. Refusing to insert test data");
        }
    }

    /**
     * Shows one error dialog with the translated introduction followed by each plugin name on its
     * own line.
     */
    private void showPluginsNotLoaded(List<String> notLoaded) {
        StringBuffer messages = new StringBuffer();
        messages.append(Messages.App_startup_pluginsNotLoaded_text);
        for (String s : notLoaded) {
            messages.append(s).append("\n");
        }
        MessageDialog.openError(null, Messages.App_startup_pluginsNotLoaded_title, messages.toString());

    }

    private void initLogging() throws IOException {
        initLogging(false);
    }

    /**
     * Resets Logback and routes the root logger to a daily rolling file and the console. In server
     * mode, files get a -server suffix, for example zennofen-server.log, so client and server logs
     * in the same directory stay apart.
     */
    private void initLogging(boolean serverMode) throws IOException {
        String suffix = "";
        if (serverMode)
            suffix = "-server";
        final String logFile = new File(this.getLogDir(), "zennofen" + suffix + ".log").getAbsolutePath();

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops every appender and setting Logback configured before, so only the appenders
        // added below stay active.
        loggerContext.reset();

        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setContext(loggerContext);
        fileAppender.setFile(logFile);
        fileAppender.setAppend(true);

        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
        policy.setContext(loggerContext);
        // Each day's log is rolled into a zip file named with the date, and 31 days of archives
        // are kept.
        policy.setFileNamePattern(this.getLogDir() + "/zennofen" + suffix + "-%d{yyyy-MM-dd}.log.zip");
        policy.setParent(fileAppender);
        policy.setMaxHistory(31);
        policy.start();

        final String pattern = "%d{yyyy-MM-dd}T%d{HH:mm:ss.SSS} %p [%logger{0}] %m%n";

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern(pattern);
        encoder.start();

        fileAppender.setEncoder(encoder);
        fileAppender.setRollingPolicy(policy);
        fileAppender.start();

        // Both appenders go on the root logger, so every logger in the process writes to the file
        // and the console.
        ch.qos.logback.classic.Logger logger = loggerContext.getLogger("ROOT");
        logger.addAppender(fileAppender);

        // console output
        LoggerContext lcConsole = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();
        consoleEncoder.setContext(lcConsole);
        consoleEncoder.setPattern(pattern);
        consoleEncoder.start();

        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        appender.setEncoder(consoleEncoder);

        appender.start();
        logger.addAppender(appender);

        String logLevel = System.getProperty("com.zennofen.loglevel", "INFO");
        // Level from -Dcom.zennofen.loglevel, INFO by default. Logback's toLevel falls back to
        // DEBUG for a name it does not recognize.
        logger.setLevel(Level.toLevel(logLevel));

        log.info("Starting ZENNOFEN version: " + VersionInfo.getVersion() + ", build 008e9fe81");

        log.info("File logging enabled, using " + log.getClass().getCanonicalName());

        // Converts bytes to MiB, for example 2147483648 / 1024 / 1024 = 2048.
        log.info("Maximum heap size (MiB): " + (Runtime.getRuntime().maxMemory() / 1024l / 1024l));
        if (serverMode)
            log.info("Logging to server log file");
        log.info("Supported database version: " + ModelVersion.CURRENT_VERSION);

        try {
            log.info("Java runtime: " + StringUtils.join(new String[] { System.getProperty("java.vendor"),
                    System.getProperty("java.version") }, ", "));
            log.info("OS: "
                    + StringUtils.join(new String[] { System.getProperty("os.name"), System.getProperty("os.version"),
                            System.getProperty("os.arch") }, ", "));
        } catch (Exception e) {
        }
    }

    /**
     * Closes both the JVM's startup splash image and the application's splash window. It can be
     * called any number of times, because the field is cleared and visibility is checked.
     */
    protected void closeSplash() {
        java.awt.SplashScreen jdkSplash = java.awt.SplashScreen.getSplashScreen();
        if (jdkSplash != null && jdkSplash.isVisible())
            jdkSplash.close();

        if (splash != null) {
            splash.close();
            splash = null;
        }
    }

    /**
     * Closes the splash so the message is not hidden, then shows it synchronously on the UI
     * thread; the caller often exits right after. Exceptions while showing are ignored.
     */
    private void showStartupError(final String message) {
        closeSplash();
        Display display = Display.getDefault();
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                try {
                    ErrorMessageHandlerGui handler = new ErrorMessageHandlerGui();
                    handler.showStartupError(message);

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns the stored model version. If there is none, it stores a row with id 1 and the
     * current version, and returns that version. The temporary JPA initializer is stopped only in
     * the case where it created the row.
     */
    protected Long getModelVersion() {
        Injector injector = Guice.createInjector(this.persistModule);
        final Initializer initializer = injector.getInstance(Initializer.class);
        ModelVersionDao dao = injector.getInstance(ModelVersionDao.class);
        ModelVersion modelVersion = dao.getModelVersion();
        if (null != modelVersion)
            return modelVersion.getVersion();

        modelVersion = dao.newInstance();
        modelVersion.setId(1L);
        modelVersion.setVersion(ModelVersion.CURRENT_VERSION);
        dao.persist(modelVersion);
        initializer.stop();

        return modelVersion.getVersion();
    }

    protected boolean isModelVersionCorrect() {
        return getModelVersion().equals(ModelVersion.CURRENT_VERSION);
    }

    /**
     * Allows startup only when the license's support end date is on or after the date of the first
     * entry in Release.getReleases(), in the system time zone. Example: support ending the same
     * day as the release passes, because isBefore is false; one day earlier throws.
     */
    protected void checkAllowedVersion() throws LicenseExpiredException {
        Injector injector = Guice.createInjector(this.persistModule);
        injector.getInstance(Initializer.class);
        LicenseDao dao = injector.getInstance(LicenseDao.class);
        License license = dao.getLicense();
        // Uses the first array entry as the release to check against. A missing release or support
        // end date counts as expired.
        Release release = Release.getReleases()[0];
        if (release == null || license.getSupportEndDate() == null
                || license.getSupportEndDate().isBefore(release.releaseDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())) {
            throw new LicenseExpiredException();
        }
    }

    /**
     * Reads the stored license through a temporary injector and lets LicenseManager choose the
     * feature module for it.
     */
    protected AbstractFeatureModule checkProduct() {
        Injector injector = Guice.createInjector(this.persistModule);
        injector.getInstance(Initializer.class);
        LicenseDao dao = injector.getInstance(LicenseDao.class);
        License license = dao.getLicense();

        return LicenseManager.getFeatureModule(license);
    }

    /**
     * Replaced several times: first by the splash injector, then by the main injector built with
     * all modules.
     */
    protected Injector injector = null;
    protected JpaPersistModule persistModule;
    private ZennoFenSplash splash;
    protected ZennoFenUi userInterface;
    /**
     * Only set for a local database, where they form the jdbc:derby: URL used for shutdown.
     */
    private String dbDriver;
    private String dbName;
    protected Initializer jpaInitializer;

    private static Logger log = LoggerFactory.getLogger(App.class);

    /**
     * Paths relative to the home directory where older installs kept the database. They are only
     * searched when the default app data directory is used.
     */
    protected static String[] legacyDirs = new String[] { "SEPAServices/zennofen/db/current" };

    private OsgiContainer osgiContainer;

    /**
     * Files below are all derived from appDataDir in initAppDirs, and stay null until it runs.
     */
    private File appDataDir;
    private File appDataConfigPath;
    private File dbDir;
    private File pluginDir;
    private File logDir;
    private File licenseDir;
    private File keystorePath;
    private File usersFilePath;
    private File preferencesDir;

    /**
     * Uses a separate injector containing only the splash bindings, before the database is
     * available.
     */
    private void openSplash() {
        injector = Guice.createInjector(new SplashModule());
        splash = injector.getInstance(ZennoFenSplash.class);
        splash.open();
    }

    /**
     * Makes the JDK and ICU agree on the decimal separator. It checks before each step and stops
     * at the first match, otherwise it runs up to four locale repairs in order. The null sentinel
     * at the end means all repairs failed, and the process exits with 1.
     */
    private static void fixDecimalSeparator() {
        Runnable[] fixups = new Runnable[] {
                () -> { // Repair for Java failing to detect Netherlands
                    if (Objects.equals(Locale.getDefault(Locale.Category.FORMAT).getCountry(), "NL")) {
                        Locale locale = new Locale.Builder().setLanguage("nl").setRegion("NL").build();
                        Locale.setDefault(Locale.Category.FORMAT, locale);
                    }
                },
                () -> { // Possibly Java isn't detecting NL and so ICU fixes it
                    Locale.setDefault(Locale.Category.FORMAT, Locale.getDefault());
                },
                () -> { // Maybe they forgot to set 'Format Numbers and Dates'?
                    Locale.setDefault(Locale.getDefault());
                },
                () -> { // Holy hell, is all localization broken!?'
                    Locale.setDefault(new Locale.Builder().setLanguage("nl").setRegion("NL").build());
                },
                null };

        for (Runnable fixup : fixups) {
            // Checked again on every pass, so the effect of the previous repair is tested before
            // the next one runs.
            char javaSep = new DecimalFormatSymbols().getDecimalSeparator();
            char icuSep = new com.ibm.icu.text.DecimalFormatSymbols().getDecimalSeparator();

            if (javaSep == icuSep) {
                break; // Fixed!
            }

            if (fixup == null) { // Non-recoverably fucked!
                log.info("ICU version: " + com.ibm.icu.util.VersionInfo.ICU_VERSION);
                log.error("Inconsistent regional settings detected, aborting");
                System.exit(1);
            } else {
                fixup.run();
            }
        }
    }

    /**
     * Records the country used as the syscountry property (NL when either the default or the
     * format locale is Dutch), then sets the UI language. The order of precedence is: the
     * com.zennofen.language property, then config.language, and finally the language saved in the
     * per-user zennofen.conf, which is applied last and wins.
     */
    protected void setLocale() {
        try {
            Locale sysLocale = Locale.getDefault();
            Locale formatLocale = Locale.getDefault(Locale.Category.FORMAT);

            // Example: default locale en-US with format locale nl-NL gives NL, while en-GB with
            // en-GB gives GB.
            if (!StringUtils.equals(sysLocale.getCountry(), "NL") && !StringUtils.equals(formatLocale.getCountry(), "NL")) {

                System.setProperty("com.zennofen.syscountry", formatLocale.getCountry());
            } else {
                System.setProperty("com.zennofen.syscountry", "NL");
            }

            String lang = System.getProperty("com.zennofen.language");
            if (StringUtils.isBlank(lang) && config != null)
                lang = config.language;
            if (StringUtils.isNotBlank(lang)) {
                log.info("Overriding system language. Setting language to " + lang + ".");
                Locale.setDefault(Locale.forLanguageTag(lang));
            }

            // The per-user file is the one saveSettingsToDisk writes, so the language chosen in
            // the UI survives a restart. A read or parse error is logged, and the locale set so
            // far is kept.
            if (appDataConfigPath != null && java.nio.file.Files.exists(appDataConfigPath.toPath())) {
                byte[] cfgBytes = java.nio.file.Files.readAllBytes(appDataConfigPath.toPath());
                String cfgStr = new String(cfgBytes, StandardCharsets.UTF_8);
                Gson gson = new Gson();
                Config cfg = gson.fromJson(cfgStr, Config.class);
                if (StringUtils.isNotBlank(cfg.language))
                    Locale.setDefault(Locale.forLanguageTag(cfg.language));
            }
        } catch (Exception e) {
            log.error("Error while reading user language setting.", e);
        }
        // Load a translation with the selected locale
        Messages.getEnumTranslation(CountryCode.NL);
    }

    /**
     * Returns the first legacy path under the home directory that is a writable directory, or null
     * if none exists or homeDir is null.
     */
    protected File findLegacyDatabaseDir(File homeDir) {
        if (homeDir == null)
            return homeDir;
        for (String dbDir : legacyDirs) {
            File dir = new File(homeDir, dbDir);
            if (dir.isDirectory() && dir.canWrite()) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Sets the appDataDir to the default value for the current platform
     * 
     * @return the home directory
     * 
     * @throws StartupNoHomeDirException
     * @throws StartupHomeDirNotWritableException
     */
    private File setDefaultAppDataDir() throws StartupNoHomeDirException, StartupHomeDirNotWritableException {
        // Use default
        this.appDataDir = com.zennofen.startup.Directories.getDefaultAppDataDir();
        // The home directory is returned so initAppDirs can search it for a legacy database.
        return com.zennofen.startup.Directories.getHomeDir();
    }

    /**
     * Chooses the app data directory (from config, otherwise the platform default) and builds
     * every path from it: db/current, plugins, logs, licenses, keystore.jks, users.conf,
     * zennofen.conf and preferences. Missing directories are created.
     */
    protected void initAppDirs() throws StartupNoHomeDirException, StartupHomeDirNotWritableException, IOException {
        File homeDir = null;
        // When the config sets appDataDir, homeDir stays null, so the legacy database search below
        // is skipped.
        if ((config != null) && StringUtils.isNotEmpty(config.appDataDir)) {
            appDataDir = new File(config.appDataDir);
        }

        if (appDataDir == null) {
            homeDir = this.setDefaultAppDataDir();
        }

        this.dbDir = new File(appDataDir, "db/current");
        this.pluginDir = new File(appDataDir, "plugins");
        this.logDir = new File(appDataDir, "logs");
        this.licenseDir = new File(appDataDir, "licenses");
        this.keystorePath = new File(appDataDir, "keystore.jks");
        this.appDataConfigPath = new File(appDataDir, "zennofen.conf");
        this.usersFilePath = new File(appDataDir, "users.conf");
        this.preferencesDir = Directories.getPreferencesDir(appDataDir);

        // Change path to legacy database
        File legacyDb = findLegacyDatabaseDir(homeDir);
        // A writable legacy database replaces db/current, but all other paths stay in the app data
        // directory.
        if (legacyDb != null) {
            log.warn("Using legacy database directory");
            this.dbDir = legacyDb;
        }

        // Create directories
        com.google.common.io.Files.createParentDirs(this.dbDir);
        // createParentDirs on a child named tmp creates the directory itself. Example: plugins/tmp
        // creates plugins. For dbDir only its parent (db) is created, and Derby creates current.
        com.google.common.io.Files.createParentDirs(new File(this.pluginDir, "tmp"));
        com.google.common.io.Files.createParentDirs(new File(this.logDir, "tmp"));
        com.google.common.io.Files.createParentDirs(new File(this.licenseDir, "tmp"));

        try {
            // The preferences directory is optional. If it cannot be created, or is not writable,
            // it becomes null instead of stopping startup.
            if (!this.preferencesDir.exists() && !this.preferencesDir.mkdirs())
                this.preferencesDir = null;
        } catch (Exception e) {
            this.preferencesDir = null;
            log.error("Cannot create preferences directory", e);
        }
        if (null != this.preferencesDir && !Files.isWritable(this.preferencesDir.toPath()))
            this.preferencesDir = null;
    }

    public File getAppDataDir() {
        return appDataDir;
    }

    public File getLogDir() {
        return logDir;
    }
}
