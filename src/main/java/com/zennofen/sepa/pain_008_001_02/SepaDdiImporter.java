package com.zennofen.sepa.pain_008_001_02;

import com.zennofen.sepa.SepaDdiReader;

import iso.std.iso._20022.tech.xsd.pain_008_001.Document;

/** Imports a SEPA pain.008.001.02 direct debit initiation file into a batch. */
public class SepaDdiImporter extends SepaDdiReader<Document> {

	public SepaDdiImporter() {
		super(Document.class);
	}
}
