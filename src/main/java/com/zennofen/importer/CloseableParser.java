package com.zennofen.importer;

import java.io.Closeable;

/**
 * A parser of an import file that keeps the file open until it is closed.
 */
public interface CloseableParser extends Closeable {

	/** Reads the file; fails if the file is not in the parser's format */
	void parse() throws Exception;
}
