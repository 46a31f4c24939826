package com.zennofen.domain;

/**
 * Hash algorithms: the hash appended to an exported file, and the password hashes of the
 * ZENNOFEN Server's users file.
 */
public enum HashType {
	SHA256("SHA-256");

	private final String algorithm;

	private HashType(final String algorithm) {
		this.algorithm = algorithm;
	}

	/** The name of the algorithm for {@link java.security.MessageDigest#getInstance(String)} */
	public String getAlgorithm() {
		return algorithm;
	}
}
