package com.zennofen.domain;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The master key of the online backup: the AES key that encrypts the uploaded snapshots, kept
 * encrypted with a key derived from the user's password (PBKDF2), so that it can be stored with the
 * online backup and travel in a licence transfer (as JSON). Only the right password opens it.
 */
public class MasterKey {

	private static final String KEY_ALGORITHM = "AES";
	private static final int KEY_BITS = 256;
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;
	private static final String PASSWORD_KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int SALT_BYTES = 16;
	private static final int DEFAULT_ITERATIONS = 100_000;

	private static final SecureRandom random = new SecureRandom();

	/** Base64 */
	private String salt;

	private int iterations;

	/** Base64 */
	private String iv;

	/** The master key encrypted with the password key, Base64 */
	private String encryptedKey;

	/**
	 * A new random master key, protected by the password.
	 */
	public static MasterKey generate(final String password) throws GeneralSecurityException {
		final KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
		generator.init(KEY_BITS, random);
		return protect(generator.generateKey(), password);
	}

	/**
	 * The given master key, protected by the password.
	 */
	public static MasterKey protect(final SecretKey key, final String password) throws GeneralSecurityException {
		final MasterKey masterKey = new MasterKey();
		final byte[] saltBytes = randomBytes(SALT_BYTES);
		final byte[] ivBytes = randomBytes(IV_BYTES);
		masterKey.salt = Base64.getEncoder().encodeToString(saltBytes);
		masterKey.iterations = DEFAULT_ITERATIONS;
		masterKey.iv = Base64.getEncoder().encodeToString(ivBytes);
		final Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, masterKey.passwordKey(password), new GCMParameterSpec(TAG_BITS, ivBytes));
		masterKey.encryptedKey = Base64.getEncoder().encodeToString(cipher.doFinal(key.getEncoded()));
		return masterKey;
	}

	/**
	 * Whether the password opens the master key. A null password counts as the empty one.
	 */
	public boolean verifyPassword(final String password) {
		if (null == salt || null == iv || null == encryptedKey) {
			return false;
		}
		try {
			getKey(password);
			return true;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Opens the master key with the password.
	 *
	 * @throws GeneralSecurityException if the password is wrong (or the key damaged)
	 */
	public SecretKey getKey(final String password) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, passwordKey(password),
				new GCMParameterSpec(TAG_BITS, Base64.getDecoder().decode(iv)));
		return new SecretKeySpec(cipher.doFinal(Base64.getDecoder().decode(encryptedKey)), KEY_ALGORITHM);
	}

	/**
	 * The same master key, protected by the new password instead.
	 *
	 * @throws GeneralSecurityException if the old password is wrong
	 */
	public MasterKey changePassword(final String oldPassword, final String newPassword)
			throws GeneralSecurityException {
		return protect(getKey(oldPassword), newPassword);
	}

	private SecretKey passwordKey(final String password) throws GeneralSecurityException {
		final char[] chars = (null == password ? "" : password).toCharArray();
		final PBEKeySpec spec = new PBEKeySpec(chars, Base64.getDecoder().decode(salt), iterations, KEY_BITS);
		try {
			final byte[] keyBytes = SecretKeyFactory.getInstance(PASSWORD_KEY_ALGORITHM).generateSecret(spec)
					.getEncoded();
			return new SecretKeySpec(keyBytes, KEY_ALGORITHM);
		} finally {
			spec.clearPassword();
			Arrays.fill(chars, '\0');
		}
	}

	private static byte[] randomBytes(final int count) {
		final byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}
}
