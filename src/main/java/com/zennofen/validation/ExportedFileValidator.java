package com.zennofen.validation;

import com.zennofen.domain.ExportedFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks that a saved export file is still as it was exported: it must exist where it was saved and
 * hold the exported content. A file that was never saved is fine.
 */
public class ExportedFileValidator<T extends ExportedFile> extends Validator<T> {

	/** @param type the kind of exported file checked (it gives the validator its type) */
	public ExportedFileValidator(final Class<T> type) {
		super();
	}

	@Override
	public IStatus validate(final T file) {
		if (null == file || null == file.getPath()) {
			return status(null);
		}
		try {
			final Path path = Paths.get(file.getPath());
			if (!Files.isRegularFile(path)) {
				return status(String.format("The exported file %s no longer exists.", file.getPath()));
			}
			if (null != file.getContent() && !Arrays.equals(file.getContent(), Files.readAllBytes(path))) {
				return status(String.format("The file %s was changed after the export.", file.getPath()));
			}
			return status(null);
		} catch (final InvalidPathException | IOException e) {
			return status(String.format("The exported file %s cannot be read.", file.getPath()));
		}
	}
}
