/*
 * Adapts a CiriDOM128Parser to the batch importer: parse runs the parser, and the batch and its
 * entries are then taken from the parser.
 */
package com.zennofen.ciri;

import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.importer.BatchImporter;

import java.io.IOException;
import java.util.Collection;

/** Imports the direct debit batch that a {@link CiriDOM128Parser} reads from a DOM'80 file */
public class CiriDomFileToDirectDebitBatch implements BatchImporter<DirectDebitBatch, DirectDebitInitiation> {

	private CiriDOM128Parser parser;

	/**
	 * Must be set before parse. The parser's batch stays null until it has read the file, so call
	 * parse before getBeans or getBatch.
	 */
	public void setParser(final CiriDOM128Parser parser) {
		this.parser = parser;
	}

	@Override
	public void parse() throws IOException {
		parser.parse();
	}

	@Override
	public Collection<DirectDebitInitiation> getBeans() {
		return parser.getBatch().getEntries();
	}

	@Override
	public DirectDebitBatch getBatch() {
		return parser.getBatch();
	}
}
