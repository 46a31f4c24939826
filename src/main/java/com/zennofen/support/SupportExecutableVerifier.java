package com.zennofen.support;

import com.zennofen.domain.License;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the maker's signature (SHA256withRSA) on a downloaded quick-support program against the maker's
 * public key ({@link License#PUBLIC_KEY_RESOURCE}). The project ships no such key, so nothing verifies.
 */
public class SupportExecutableVerifier {

	public boolean verify(final byte[] data, final byte[] signature) throws IOException, GeneralSecurityException {
		try (InputStream in = SupportExecutableVerifier.class.getResourceAsStream(License.PUBLIC_KEY_RESOURCE)) {
			if (null == in) {
				return false;
			}
			final Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes())));
			verifier.update(data);
			return verifier.verify(signature);
		}
	}
}
