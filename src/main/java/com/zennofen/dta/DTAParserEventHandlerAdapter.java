package com.zennofen.dta;

import com.zennofen.importer.CloseableParser;
import com.zennofen.importer.FixedWidthParser;

import java.io.IOException;
import java.util.List;

/**
 * Receives what a {@link DTAParser} reads and keeps it; on its own it serves to check a file, and the
 * converters into the domain's batches build on it.
 */
public class DTAParserEventHandlerAdapter {

	private DTAParser.Header header;
	private List<DTAParser.Transaction> transactions = List.of();
	private CloseableParser parser;

	/** Called with the header and payments of the file once the whole file has been read */
	public void handle(final DTAParser.Header header, final List<DTAParser.Transaction> transactions) {
		this.header = header;
		this.transactions = transactions;
	}

	/** The parser whose file this handler receives */
	public void setParser(final CloseableParser parser) {
		this.parser = parser;
	}

	/** Runs the parser and returns the header, which must be of direct debits (L) or credit transfers (G) */
	protected DTAParser.Header read(final boolean directDebits) throws IOException {
		FixedWidthParser.run(parser);
		if (!header.type.startsWith(directDebits ? "L" : "G")) {
			throw new IllegalArgumentException("The DTAUS file holds no " + (directDebits ? "direct debits" : "credit transfers"));
		}
		return header;
	}

	protected List<DTAParser.Transaction> getTransactions() {
		return transactions;
	}
}
