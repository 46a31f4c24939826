package com.zennofen.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A batch of credit transfers paid from one own bank account, exported as SEPA pain.001 (or, for
 * transfers outside SEPA, in the own bank account's non-SEPA format).
 */
@Entity
@DiscriminatorValue("SCT")
public class CreditTransferBatch extends AbstractBatch implements TransactionBatch<CreditTransferInitiation> {

	private static final String[] COPY_PROPERTIES = { "nm", "acct_Id_IBAN", "agt_FinInstnId_BIC", "pstlAdr_Ctry",
			"pstlAdr_AdrLine1", "pstlAdr_AdrLine2", "initgPty_Nm", "initgPty_Id_OrgId_Othr_Id", "acct_Ccy" };

	@Enumerated(EnumType.STRING)
	@Column(length = 3)
	private Currency acct_Ccy;

	@OneToMany(mappedBy = "batch", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name = "ENTRYINDEX")
	private List<CreditTransferInitiation> entries = new ArrayList<>();

	/** The currency of the own bank account (DbtrAcct/Ccy), given to new transfers; null where not set */
	public Currency getAcct_Ccy() {
		return acct_Ccy;
	}

	public void setAcct_Ccy(final Currency acct_Ccy) {
		firePropertyChange("acct_Ccy", this.acct_Ccy, this.acct_Ccy = acct_Ccy);
	}

	@Override
	public List<CreditTransferInitiation> getEntries() {
		return entries;
	}

	/** Adds the credit transfer to the batch */
	public void addCreditTransferInitiation(final CreditTransferInitiation creditTransferInitiation) {
		if (!entries.contains(creditTransferInitiation)) {
			entries.add(creditTransferInitiation);
		}
		creditTransferInitiation.setBatch(this);
	}

	/**
	 * Whether the whole batch can be exported as SEPA credit transfers: every transfer is in euro and
	 * goes to an IBAN in a SEPA country (not to a bare account number).
	 */
	public boolean isSepaCompliant() {
		if (null != acct_Ccy && Currency.EUR != acct_Ccy) {
			return false;
		}
		for (final CreditTransferInitiation cti : entries) {
			if (null != cti.getInstdAmt_Ccy() && Currency.EUR != cti.getInstdAmt_Ccy()) {
				return false;
			}
			final String iban = cti.getCdtrAcct_Id_IBAN();
			if (null == iban || iban.isBlank()) {
				if (null != cti.getCdtrAcct_Id_Othr_Id() && !cti.getCdtrAcct_Id_Othr_Id().isBlank()) {
					return false;
				}
			} else if (!isSepaCountry(iban.trim())) {
				return false;
			}
		}
		return true;
	}

	private static boolean isSepaCountry(final String iban) {
		if (iban.length() < 2) {
			return false;
		}
		final String country = iban.substring(0, 2).toUpperCase();
		return Arrays.stream(CountryCode.values()).anyMatch(c -> c.name().equals(country));
	}

	@Override
	protected String[] getCopyProperties() {
		return COPY_PROPERTIES;
	}
}
