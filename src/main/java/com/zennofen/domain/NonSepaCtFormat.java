package com.zennofen.domain;

/**
 * The file format in which an own bank account exports credit transfer batches that SEPA does not
 * cover (other currencies or countries): pain.001 XML, or a BTL91 file beside the SEPA file.
 */
public enum NonSepaCtFormat {
	CT_XML,
	BTL91
}
