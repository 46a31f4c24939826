package com.zennofen.importer;

/**
 * The kinds of file that can be imported: CSV and Excel files read with an import profile, SEPA XML,
 * the national formats (CLIEOP03, DTA, DTA-CH, BTL91, CBI, CIRI) and the address book of Mijn ING Zakelijk.
 */
public enum ImportFileType {
	CSV,
	EXCEL,
	ISO20022,
	CLIEOP,
	DTA,
	DTA_CH,
	BTL91,
	CBI_RID,
	CBI_BON,
	CIRI_FBF_128,
	CIRI_VME_128,
	CIRI_DOM80_128,
	ING_ADDRESS_BOOK
}
