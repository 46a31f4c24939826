/*
 * Manages a properties-format users file from the command line, where each key is a username and
 * each value a password hash from ZennofenServerDerbyAuthenticator.hashPassword. doMain parses the
 * arguments, requires exactly one action plus the -f file, and dispatches to the matching action
 * method. Create, delete and password changes all go through editUsersProperties, which loads the
 * whole file, lets a callback change it and rewrites it only if the callback returns true.
 * Converting a Derby properties file reuses createUser for each derby.user.* entry and removes
 * only the entries that were added from the Derby file.
 */
package com.zennofen.cmdline;

import com.zennofen.database.ZennofenServerDerbyAuthenticator;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line tool to create, delete, list and test user entries in the ZENNOFEN users file
 *
 */
public class UserTool {
	
	private Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Set by doMain before any action method runs; those methods read option values through it.
	 */
	private CommandLine commandLine;
	
	private static Options options = null;
	
	private static final String OPTION_LIST = "l";
	private static final String OPTION_LIST_LONG = "list";
	
	private static final String OPTION_CREATE = "c";
	private static final String OPTION_CREATE_LONG = "create";
	
	private static final String OPTION_DELETE = "d";
	private static final String OPTION_DELETE_LONG = "delete";
	
	private static final String OPTION_PASSWORD = "p";
	private static final String OPTION_PASSWORD_LONG = "password";
	
	private static final String OPTION_FILE = "f";
	private static final String OPTION_FILE_LONG = "file";

	private static final String OPTION_TEST = "t";
	private static final String OPTION_TEST_LONG = "test";
	
	private static final String OPTION_CONVERT_LONG = "convert-properties";
	
	/** Regex pattern for valid usernames */
	private static final Pattern usernamePattern = Pattern.compile("[A-Za-z0-9_-]+");
	/** Regex pattern for forbidden username */
	private static final Pattern usernameReservedNamePattern = Pattern.compile("^zennofen$");
	/** Regex pattern for invalid first character */
	private static final Pattern usernameInvalidFirstCharacterPattern = Pattern.compile("^[0-9_-].*$");
	
	static {
		// Built once per class load and shared by parsing and the help text. Every option except
		// -l takes one argument.
		options = new Options();
		options.addOption(OPTION_TEST, OPTION_TEST_LONG, true, "Test authentication for user");
		options.addOption(OPTION_LIST, OPTION_LIST_LONG, false, "List users");
		options.addOption(OPTION_CREATE, OPTION_CREATE_LONG, true, "Create user");
		options.addOption(OPTION_DELETE, OPTION_DELETE_LONG, true, "Delete user");
		options.addOption(OPTION_PASSWORD, OPTION_PASSWORD_LONG, true, "Change password for user");
		options.addOption(OPTION_FILE, OPTION_FILE_LONG, true, "Specify users.conf file");
		options.addOption(null, OPTION_CONVERT_LONG, true, "Convert users from the Derby properties file to the users file");
	}
	
	/**
	 * Logs the cause if there is one, prints usage and ends the JVM with status 1, so callers can
	 * rely on never getting control back.
	 */
	private void exitWithHelp(Exception e) {
		if(null != e) {
			log.error("Error parsing arguments: " + e.getMessage());
		}
		else {
			log.error("Error parsing arguments");
		}
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("java com.zennofen.cmdline.UserTool [options]", options);
		System.exit(1);
	}
	
	private String readUserPassword() {
		return readUserPassword(true);
	}
	
	/**
	 * Exits with status 1 when no console is attached, as when input is piped. With verify set, it
	 * asks for both entries again until they are equal; without it, one prompt is enough.
	 */
	private String readUserPassword(boolean verify) {
		Console cons = System.console();
		if(null == cons) {
			log.error("Cannot read password");
			System.exit(1);
		}
		
		char[] passwd, passwdVerify;
		
		while(true) {
	        passwd = cons.readPassword("%s", "Password: ");
	        if(!verify) {
	        	break;
	        }
	        passwdVerify = cons.readPassword("%s", "Password (verify): ");
	        if(Arrays.equals(passwd, passwdVerify)) {
	        	break;
	        }
		}
		
        return new String(passwd);
	}
	
	/**
	 * The boolean results of the action methods are not checked here, so a rejected username or
	 * failed login still returns normally from this method.
	 */
	public void doMain(String[] args) throws IOException {
		File usersFile = null;
		
		CommandLineParser parser = new DefaultParser();
		try {
			commandLine = parser.parse(options, args);
		} catch (ParseException e) {
			exitWithHelp(e);
		}
		
		// Exactly one action is allowed, so for example -l together with -c ops gives a count of 2
		// and exits with usage.
		int numberOfOptions = 0;
		if(commandLine.hasOption(OPTION_CREATE)) {
			numberOfOptions++;
		}
		if(commandLine.hasOption(OPTION_DELETE)) {
			numberOfOptions++;
		}
		if(commandLine.hasOption(OPTION_PASSWORD)) {
			numberOfOptions++;
		}
		if(commandLine.hasOption(OPTION_LIST)) {
			numberOfOptions++;
		}
		if(commandLine.hasOption(OPTION_CONVERT_LONG)) {
			numberOfOptions++;
		}
		if(commandLine.hasOption(OPTION_TEST)) {
			numberOfOptions++;
		}
		if(numberOfOptions != 1) {
			log.error("Select exactly one option");
			exitWithHelp(null);
		}
		
		// The users file is required for every action, including --convert-properties, which
		// writes into it.
		if(!commandLine.hasOption(OPTION_FILE)) {
			log.error("users.conf not specified");
			exitWithHelp(null);
		}
		
		/* Get the users file */
		usersFile = new File(commandLine.getOptionValue(OPTION_FILE));
		
		// No other action can be present here because of the count check, so the dispatch below
		// does nothing after a conversion.
		if(commandLine.hasOption(OPTION_CONVERT_LONG)) {
			Path derbyPropFile = Paths.get(commandLine.getOptionValue(OPTION_CONVERT_LONG));
			convertDerbyPropertiesToUsersFile(derbyPropFile, usersFile.toPath());
		}
		
		String username = null;
		
		if(commandLine.hasOption(OPTION_CREATE)) {			
			username = commandLine.getOptionValue(OPTION_CREATE);
			createUser(usersFile, username);
		}
		else if(commandLine.hasOption(OPTION_DELETE)) {
			username = commandLine.getOptionValue(OPTION_DELETE);
			deleteUser(usersFile, username);
		}
		else if(commandLine.hasOption(OPTION_PASSWORD)) {
			username = commandLine.getOptionValue(OPTION_PASSWORD);
			updatePassword(usersFile, username);
		}
		else if(commandLine.hasOption(OPTION_LIST)) {
			listUsers(usersFile);
		}
		else if(commandLine.hasOption(OPTION_TEST)) {
			username = commandLine.getOptionValue(OPTION_TEST);
			testUser(usersFile, username);
		}
	}
	
	/**
	 * Prints one username per line in the iteration order of Properties, which is not the file
	 * order. A missing file raises FileNotFoundException.
	 */
	private void listUsers(File usersFile) throws IOException {
		Properties props = new Properties();
		try(InputStream is = new FileInputStream(usersFile);)
		{
			props.load(is);
		}
			
		for(Object o : props.keySet()) {
			System.out.println(o);
		}
	}
	
	/**
	 * A missing file is treated as empty, so the first create can start a new file. If the
	 * callback returns false, the file is left unchanged and false is returned.
	 */
	private boolean editUsersProperties(File usersFile, Function<Properties, Boolean> consumer) throws IOException {
		Properties props = new Properties();
		try(InputStream is = new FileInputStream(usersFile);)
		{
			props.load(is);
		} catch (FileNotFoundException e) {
			// users.conf does not exist yet (first user is being created)
		}
		if(!consumer.apply(props)) {
			return false;
		}
		// The file is truncated and rewritten in full. Properties.store adds a timestamp comment
		// line, so even a one-key change rewrites the whole file.
		try(OutputStream os = new FileOutputStream(usersFile);) {
			props.store(os, null);
		}
		return true;
	}
	
	/**
	 * Applies the same username rules as createUser: letters, digits, '_' and '-' only; not
	 * exactly "zennofen"; not starting with a digit, '_' or '-'. For example "ops_1" passes but
	 * "9ops" and "-ops" are rejected. The password is asked once, without the verify prompt.
	 */
	private boolean testUser(File usersFile, String username) throws IOException {

		/* Validate arguments */
		if(!usernamePattern.matcher(username).matches()) {
			log.error("Username contains invalid characters: " + username);
			return false;
		}
		if(usernameReservedNamePattern.matcher(username).matches() || usernameInvalidFirstCharacterPattern.matcher(username).matches()) {
			log.error("Username is not allowed: " + username);
			return false;
		}
		
		boolean authenticated = false;
		
		// Any failure while loading the file or authenticating is logged and reported as false,
		// not thrown.
		try {
			ZennofenServerDerbyAuthenticator auth = new ZennofenServerDerbyAuthenticator();
			auth.loadUsersFile(usersFile);
			authenticated = auth.authenticateUser(username, readUserPassword(false), null, null);
			if(authenticated) {
				log.info("Authentication OK");
			}
			else {
				log.info("Authentication FAILED");
			}
			
		} catch (Exception e) {
			log.error("Authentication FAILED", e);
		}
		
		return authenticated;
	}
	
	/**
	 * Takes the password as plain text and stores its hash, so the conversion path passes the
	 * Derby value through hashPassword as well. Refuses to overwrite an existing key and then
	 * leaves the file unchanged.
	 */
	private boolean createUser(File usersFile, String username, String password) throws IOException {
		
		/* Validate arguments */
		if(!usernamePattern.matcher(username).matches()) {
			log.error("Username contains invalid characters: " + username);
			return false;
		}
		if(usernameReservedNamePattern.matcher(username).matches() || usernameInvalidFirstCharacterPattern.matcher(username).matches()) {
			log.error("Username is not allowed: " + username);
			return false;
		}
		
		return editUsersProperties(usersFile, props -> {
			if(props.containsKey(username)) {
				log.error("User '" + username + "' already exists");
				return false;
			}
			props.put(username, ZennofenServerDerbyAuthenticator.hashPassword(password));
			log.info("Users file successfully updated. Please restart the ZENNOFEN Server service in order for the changes to take effect.");
			return true;
		});
	}
	
	/**
	 * Validates the name before prompting, so an invalid name fails without asking for a password.
	 * The three-argument overload then checks the name again.
	 */
	private boolean createUser(File usersFile, String username) throws IOException {
		
		/* Validate arguments */
		if(!usernamePattern.matcher(username).matches()) {
			log.error("Username contains invalid characters: " + username);
			return false;
		}
		if(usernameReservedNamePattern.matcher(username).matches() || usernameInvalidFirstCharacterPattern.matcher(username).matches()) {
			log.error("Username is not allowed: " + username);
			return false;
		}
		
		String password = readUserPassword();
		
		return createUser(usersFile, username, password);
	}
	
	/**
	 * Any existing key can be removed here; the username rules are not applied.
	 */
	private boolean deleteUser(File usersFile, String username) throws IOException {
		return editUsersProperties(usersFile, props -> {
			if(!props.containsKey(username)) {
				log.error("User '" + username + "' does not exist");
				return false;
			}
			props.remove(username);
			log.info("Users file successfully updated. Please restart the ZENNOFEN Server service in order for the changes to take effect.");
			return true;
		});
	}
	
	/**
	 * The password is prompted only after the user is found, inside the callback. A missing user
	 * therefore fails without a prompt.
	 */
	private boolean updatePassword(File usersFile, String username) throws IOException {		
		return editUsersProperties(usersFile, props -> {
			if(!props.containsKey(username)) {
				log.error("User '" + username + "' does not exist");
				return false;
			}
			String password = readUserPassword();
			props.put(username, ZennofenServerDerbyAuthenticator.hashPassword(password));
			log.info("Users file successfully updated. Please restart the ZENNOFEN Server service in order for the changes to take effect.");
			return true;
		});
	}
	
	private void convertDerbyPropertiesToUsersFile(Path derbyProperties, Path usersFile) throws IOException {
		log.info("Converting users from derby properties file to users file");
		
		/* Backup the old derby.properties */
		Path backupDerbyProperties = derbyProperties.resolveSibling(derbyProperties.getFileName() + "_" + new Date().getTime() + ".bak");
		Files.copy(derbyProperties, backupDerbyProperties);
		
		Properties backupDerbyProps = new Properties();
		try(InputStream is = Files.newInputStream(derbyProperties);) {
			backupDerbyProps.load(is);
		}
		
		// A second, separate copy of the same file is loaded so that entries can be removed from
		// it while the first copy is iterated.
		Properties derbyProps = new Properties();
		try(InputStream is = Files.newInputStream(derbyProperties);) {
			derbyProps.load(is);
		}
		
		// loop through all entries in derby.properties
		// if the key matches derby.user.* then back up that user and, once it is in users.conf, delete it from derby.properties
		for(Map.Entry<Object, Object> propInfo : backupDerbyProps.entrySet()) {
			String key = (String)propInfo.getKey();
			// For example the key "derby.user.ops" yields username "ops" with that entry's value
			// as the password.
			if(key.startsWith("derby.user.")) {
				// exclude derby.user.
				String username = key.substring(StringUtils.length("derby.user."));
				String password = (String)propInfo.getValue();
				// Convert the entry to a user in users.conf
				if(createUser(usersFile.toFile(), username, password)) {
					derbyProps.remove(key);
					log.info("Converted user " + username);
				}
			}
		}

		// Rewrites the Derby file without the converted entries. The original contents remain in
		// the backup copy.
		try(OutputStream os = Files.newOutputStream(derbyProperties);) {
			derbyProps.store(os, "ZENNOFEN Database derby properties");
			log.info("Stored derby.properties. The original derby.properties file has been moved to " + backupDerbyProperties.toString());
			
		}
	}
	
	public static void main(String[] args) throws IOException {
		UserTool tool = new UserTool();
		tool.doMain(args);
	}

}
