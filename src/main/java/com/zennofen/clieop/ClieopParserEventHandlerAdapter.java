package com.zennofen.clieop;

import com.zennofen.importer.CloseableParser;
import com.zennofen.importer.FixedWidthParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the batches that a {@link ClieopParser} reads and keeps them; on its own it serves to check a
 * file, and the converters into the domain's batches build on it.
 */
public class ClieopParserEventHandlerAdapter {

	private final List<ClieopParser.Batch> batches = new ArrayList<>();
	private CloseableParser parser;

	/** Called for each batch of the file once the whole file has been read */
	public void batch(final ClieopParser.Batch batch) {
		batches.add(batch);
	}

	/** The parser whose batches this handler receives */
	public void setParser(final CloseableParser parser) {
		this.parser = parser;
	}

	/** Runs the parser and returns the batches of the given transaction group */
	protected List<ClieopParser.Batch> read(final boolean directDebits) throws IOException {
		batches.clear();
		FixedWidthParser.run(parser);
		final List<ClieopParser.Batch> read = batches.stream()
				.filter(b -> directDebits == ClieopParser.DIRECT_DEBITS.equals(b.group)).toList();
		if (read.isEmpty()) {
			throw new IllegalArgumentException("The CLIEOP03 file holds no " + (directDebits ? "direct debits" : "payments"));
		}
		return read;
	}
}
