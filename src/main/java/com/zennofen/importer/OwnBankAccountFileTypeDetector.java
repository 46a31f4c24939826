package com.zennofen.importer;

/**
 * The file type detector of own bank accounts: they have no file of a fixed layout (the address book of
 * Mijn ING Zakelijk holds peer bank accounts), so every CSV file of own bank accounts is read with an
 * import profile.
 */
public class OwnBankAccountFileTypeDetector extends FileTypeDetector.None {
}
