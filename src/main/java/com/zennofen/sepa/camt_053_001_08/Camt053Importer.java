package com.zennofen.sepa.camt_053_001_08;

import com.zennofen.sepa.Camt053Reader;

import iso.std.iso._20022.tech.xsd.camt_053_001_08.Document;

/** Imports a camt.053.001.08 bank statement into bank statement entries. */
public class Camt053Importer extends Camt053Reader<Document> {

	public Camt053Importer() {
		super(Document.class);
	}
}
