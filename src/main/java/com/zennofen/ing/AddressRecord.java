package com.zennofen.ing;

/**
 * One row of the address book exported from Mijn ING Zakelijk: the account holder's name, IBAN and BIC
 * and the reference of the direct debit authorisation (machtigingskenmerk), with the reason why it was
 * not imported where it was not.
 */
public class AddressRecord {

	private final int row;
	private final String name;
	private final String iban;
	private final String bic;
	private final String mandateReference;
	private String error;

	public AddressRecord(final int row, final String name, final String iban, final String bic, final String mandateReference) {
		this.row = row;
		this.name = name;
		this.iban = iban;
		this.bic = bic;
		this.mandateReference = mandateReference;
	}

	/** The row in the file, the header being row 1 */
	public int getRow() {
		return row;
	}

	public String getName() {
		return name;
	}

	public String getIban() {
		return iban;
	}

	public String getBic() {
		return bic;
	}

	public String getMandateReference() {
		return mandateReference;
	}

	/** Why the record was not imported; null where it was */
	public String getError() {
		return error;
	}

	public void setError(final String error) {
		this.error = error;
	}
}
