package com.zennofen.ciri;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.importer.BatchImporter;

import java.io.IOException;
import java.util.Collection;

/**
 * Imports the credit transfer batch that a parser of Belgian payment orders reads: domestic
 * ({@link CiriFBF128Parser}) or foreign ({@link CiriVME128Parser}).
 */
public class CiriFBF128ToCreditTransferBatch implements BatchImporter<CreditTransferBatch, CreditTransferInitiation> {

	private CiriParser<CreditTransferBatch> parser;

	public void setParser(final CiriParser<CreditTransferBatch> parser) {
		this.parser = parser;
	}

	@Override
	public void parse() throws IOException {
		parser.parse();
	}

	@Override
	public Collection<CreditTransferInitiation> getBeans() {
		return parser.getBatch().getEntries();
	}

	@Override
	public CreditTransferBatch getBatch() {
		return parser.getBatch();
	}
}
