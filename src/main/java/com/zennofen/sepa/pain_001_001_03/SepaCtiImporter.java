package com.zennofen.sepa.pain_001_001_03;

import com.zennofen.sepa.SepaCtiReader;

import iso.std.iso._20022.tech.xsd.pain_001_001.Document;

/** Imports a SEPA pain.001.001.03 credit transfer initiation file into a batch. */
public class SepaCtiImporter extends SepaCtiReader<Document> {

	public SepaCtiImporter() {
		super(Document.class);
	}
}
