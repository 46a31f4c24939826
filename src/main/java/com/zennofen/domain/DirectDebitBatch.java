package com.zennofen.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of SEPA direct debits collected into one own bank account under the creditor identifier of
 * its direct debit contract, exported as pain.008.
 */
@Entity
@DiscriminatorValue("SDD")
public class DirectDebitBatch extends AbstractBatch implements TransactionBatch<DirectDebitInitiation> {

	private static final String[] COPY_PROPERTIES = { "nm", "acct_Id_IBAN", "agt_FinInstnId_BIC", "pstlAdr_Ctry",
			"pstlAdr_AdrLine1", "pstlAdr_AdrLine2", "initgPty_Nm", "initgPty_Id_OrgId_Othr_Id", "cdtrSchmeId_Id" };

	@Column(length = 35)
	private String cdtrSchmeId_Id;

	@OneToMany(mappedBy = "batch", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name = "ENTRYINDEX")
	private List<DirectDebitInitiation> entries = new ArrayList<>();

	/** The creditor identifier (CdtrSchmeId/Id/PrvtId/Othr/Id) of the own bank account's direct debit contract */
	public String getCdtrSchmeId_Id() {
		return cdtrSchmeId_Id;
	}

	public void setCdtrSchmeId_Id(final String cdtrSchmeId_Id) {
		firePropertyChange("cdtrSchmeId_Id", this.cdtrSchmeId_Id, this.cdtrSchmeId_Id = cdtrSchmeId_Id);
	}

	@Override
	public List<DirectDebitInitiation> getEntries() {
		return entries;
	}

	/** Adds the direct debit to the batch */
	public void addDirectDebitInitiation(final DirectDebitInitiation directDebitInitiation) {
		if (!entries.contains(directDebitInitiation)) {
			entries.add(directDebitInitiation);
		}
		directDebitInitiation.setBatch(this);
	}

	/** Also copies the creditor identifier of the own bank account's direct debit contract */
	@Override
	public void copyOwnBankAccount(final OwnBankAccount ownBankAccount) {
		super.copyOwnBankAccount(ownBankAccount);
		if (null != ownBankAccount.getDirectDebitContract()) {
			setCdtrSchmeId_Id(ownBankAccount.getDirectDebitContract().getCreditorId());
		}
	}

	@Override
	protected String[] getCopyProperties() {
		return COPY_PROPERTIES;
	}
}
