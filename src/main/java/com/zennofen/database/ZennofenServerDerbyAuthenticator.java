package com.zennofen.database;

import com.zennofen.domain.HashEncoding;
import com.zennofen.domain.HashType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.derby.authentication.UserAuthenticator;

/**
 * Authenticates the users of the ZENNOFEN Server's Derby network server. The users come from
 * the users file (users.conf: one user a line, the name mapped to its password hash), from the
 * deprecated derby.properties file (derby.user.NAME=PASSWORD) and from {@link #createUser}.
 * <p>
 * A password hash is written as {@code TYPE:ENCODING:SALT:DIGEST}: the type PBKDF2WithHmacSHA256 is the
 * password stretched with the salt (600,000 iterations); a hash type such as SHA256, of older users files,
 * is one digest over the salt followed by the password's UTF-8 bytes.
 */
public class ZennofenServerDerbyAuthenticator implements UserAuthenticator {

	private static final String PBKDF2 = "PBKDF2WithHmacSHA256";
	private static final int PBKDF2_ITERATIONS = 600_000;
	private static final int PBKDF2_KEY_LENGTH = 256;
	private static final HashEncoding HASH_ENCODING = HashEncoding.HEX;
	private static final int SALT_LENGTH = 16;
	private static final String SEPARATOR = ":";
	private static final String DERBY_USER_PREFIX = "derby.user.";

	/**
	 * One shared SecureRandom; it is safe to use from several threads.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** User name to password hash */
	private final Map<String, String> users = new ConcurrentHashMap<>();

	private int usersLoadedFromDerbyProperties = 0;

	/**
	 * Thrown when a user name is defined twice
	 */
	public static class UserAlreadyExistsException extends Exception {

		private static final long serialVersionUID = 1L;

		private final String username;

		public UserAlreadyExistsException(final String username) {
			super("User already exists: " + username);
			this.username = username;
		}

		public String getUsername() {
			return username;
		}
	}

	/**
	 * @return a salted hash of the password, as the users file stores it
	 */
	public static String hashPassword(final String password) {
		// A fresh 16-byte salt for each hash, so one password never gives the same hash twice.
		final byte[] salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);
		// Four fields: PBKDF2WithHmacSHA256, HEX, the salt and a 256-bit (32-byte) key, each
		// encoded with HEX.
		return String.join(SEPARATOR, PBKDF2, HASH_ENCODING.name(), HASH_ENCODING.encode(salt),
				HASH_ENCODING.encode(pbkdf2(salt, password)));
	}

	/**
	 * @return whether the password matches the hash made by {@link #hashPassword(String)}
	 */
	public static boolean checkPassword(final String password, final String passwordHash) {
		// Any other number of fields fails the check rather than throwing.
		final String[] parts = passwordHash.split(SEPARATOR);
		if (parts.length != 4) {
			return false;
		}
		try {
			// An unknown encoding or hash type name throws IllegalArgumentException from valueOf,
			// which counts as a mismatch.
			final HashEncoding encoding = HashEncoding.valueOf(parts[1]);
			final byte[] salt = encoding.decode(parts[2]);
			// MessageDigest.isEqual does not stop at the first differing byte.
			return MessageDigest.isEqual(encoding.decode(parts[3]),
					PBKDF2.equals(parts[0]) ? pbkdf2(salt, password) : digest(HashType.valueOf(parts[0]), salt, password));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static byte[] digest(final HashType type, final byte[] salt, final String password) {
		try {
			final MessageDigest md = MessageDigest.getInstance(type.getAlgorithm());
			// Salt first, then the password's UTF-8 bytes; checking depends on this order.
			md.update(salt);
			return md.digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] pbkdf2(final byte[] salt, final String password) {
		try {
			return SecretKeyFactory.getInstance(PBKDF2)
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH)).getEncoded();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			// Only when the platform lacks PBKDF2WithHmacSHA256.
			throw new IllegalStateException(e);
		}
	}

	private void addUser(final String username, final String passwordHash) throws UserAlreadyExistsException {
		// A name defined twice, in any of the sources, keeps its first hash and throws.
		if (null != users.putIfAbsent(username, passwordHash)) {
			throw new UserAlreadyExistsException(username);
		}
	}

	public void createUser(final String username, final String password) throws UserAlreadyExistsException {
		addUser(username, hashPassword(password));
	}

	private static Properties loadProperties(final File file) throws IOException {
		final Properties props = new Properties();
		try (InputStream is = new FileInputStream(file)) {
			props.load(is);
		}
		return props;
	}

	/**
	 * Loads the users of a users file (users.conf)
	 */
	public void loadUsersFile(final File usersFile) throws IOException, UserAlreadyExistsException {
		final Properties props = loadProperties(usersFile);
		for (String username : props.stringPropertyNames()) {
			addUser(username, props.getProperty(username));
		}
	}

	/**
	 * Loads the users (derby.user.NAME=PASSWORD) of the deprecated derby.properties file
	 */
	public void loadDerbyPropertiesFile(final File derbyPropertiesFile) throws IOException, UserAlreadyExistsException {
		final Properties props = loadProperties(derbyPropertiesFile);
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(DERBY_USER_PREFIX)) {
				// derby.properties holds plain passwords; they are hashed on loading.
				createUser(key.substring(DERBY_USER_PREFIX.length()), props.getProperty(key));
				// Counted only after the user was added, so a duplicate is not counted.
				usersLoadedFromDerbyProperties++;
			}
		}
	}

	public int getUsersLoadedFromDerbyProperties() {
		return usersLoadedFromDerbyProperties;
	}

	@Override
	public boolean authenticateUser(final String userName, final String userPassword, final String databaseName,
			final Properties info) {
		final String passwordHash = null == userName ? null : users.get(userName);
		// An unknown user or a null password is refused whatever the database.
		return null != passwordHash && null != userPassword && checkPassword(userPassword, passwordHash);
	}
}
