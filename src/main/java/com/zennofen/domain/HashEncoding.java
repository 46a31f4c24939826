/*
 * Two text forms for hash bytes, each constant pairing encode with its inverse decode through
 * Apache Commons Codec.
 */
package com.zennofen.domain;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * How a hash is written as text.
 */
public enum HashEncoding {
	HEX {
		@Override
		public String encode(final byte[] bytes) {
			return Hex.encodeHexString(bytes);
		}

		@Override
		public byte[] decode(final String text) {
			try {
				// The checked DecoderException, thrown for an odd length or a non-hex character,
				// is rethrown unchecked with the rejected text.
				return Hex.decodeHex(text);
			} catch (DecoderException e) {
				throw new IllegalArgumentException("Not a hexadecimal string: " + text, e);
			}
		}
	},
	BASE64 {
		@Override
		public String encode(final byte[] bytes) {
			return Base64.encodeBase64String(bytes);
		}

		@Override
		public byte[] decode(final String text) {
			// decodeBase64 declares no checked exception, so nothing is wrapped here.
			return Base64.decodeBase64(text);
		}
	};

	public abstract String encode(byte[] bytes);

	public abstract byte[] decode(String text);
}
