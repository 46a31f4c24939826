package com.zennofen.sepa;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.ExportedFile;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.HashEncoding;
import com.zennofen.domain.HashType;

import jakarta.persistence.EntityManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Saves the content of an exported file to the file the user chose and records where it was saved. Where a hash
 * type is given, an XML file gets the hash of its content appended as a comment after its root element (in the
 * hash print mode of a SEPA XML file), so that the bank can check the file; the fixed records of other files
 * (BTL91) are left as they are.
 */
public class SepaFileSaver {

	@Inject
	private Provider<EntityManager> em;

	@Transactional
	public void saveFile(final File file, final ExportedFile exportedFile, final HashType appendHashType)
			throws IOException {
		final byte[] content = exportedFile.getContent();
		Files.write(file.toPath(), content);
		if (null != appendHashType && exportedFile.getName().endsWith(".xml")) {
			final HashEncoding encoding = exportedFile instanceof ExportedSepaXmlFile x ? x.getHashPrintMode()
					: HashEncoding.HEX;
			try {
				final String hash = encoding
						.encode(MessageDigest.getInstance(appendHashType.getAlgorithm()).digest(content));
				Files.write(file.toPath(), ("<!-- " + appendHashType.getAlgorithm() + ": " + hash + " -->\n")
						.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
		exportedFile.setPath(file.getAbsolutePath());
		em.get().merge(exportedFile);
	}
}
