package com.zennofen.domain;

import iso.std.iso._20022.tech.xsd.pain_008_001.SequenceType1Code;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

/**
 * A SEPA direct debit mandate: the debtor's permission, under a mandate reference signed on a date,
 * for the creditor of a direct debit contract to collect from the debtor's account; with the
 * sequence type of its next collection, its status and the amount collected by default.
 */
@Entity
public class DirectDebitMandate extends AbstractModelObject {

	/**
	 * The signature date given to legacy mandates, the direct debit authorisations from before SEPA,
	 * whose signature date is unknown: the start of the SEPA direct debit scheme
	 */
	public static final LocalDate legacySignatureDate = LocalDate.of(2009, 11, 1);

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(length = 35, unique = true)
	private String mandateReference;

	private LocalDate signatureDate;

	@ManyToOne
	@JoinColumn(name = "DEBTOR_ID")
	private PeerBankAccount debtor;

	@ManyToOne
	@JoinColumn(name = "DIRECTDEBITCONTRACT_ID")
	private DirectDebitContract directDebitContract;

	@Enumerated(EnumType.STRING)
	private SequenceType1Code seqTp = SequenceType1Code.FRST;

	@Enumerated(EnumType.STRING)
	private DirectDebitMandateStatus status = DirectDebitMandateStatus.NEW;

	@Column(precision = 18, scale = 5)
	private BigDecimal defaultAmount;

	@Enumerated(EnumType.STRING)
	private Currency defaultCurrency = Currency.EUR;

	public long getId() {
		return id;
	}

	public String getMandateReference() {
		return mandateReference;
	}

	public void setMandateReference(final String mandateReference) {
		firePropertyChange("mandateReference", this.mandateReference, this.mandateReference = mandateReference);
	}

	public LocalDate getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(final LocalDate signatureDate) {
		firePropertyChange("signatureDate", this.signatureDate, this.signatureDate = signatureDate);
	}

	public PeerBankAccount getDebtor() {
		return debtor;
	}

	/** Sets the debtor and keeps the mandate lists of the old and the new debtor in step */
	public void setDebtor(final PeerBankAccount debtor) {
		final PeerBankAccount old = this.debtor;
		if (old == debtor) {
			return;
		}
		this.debtor = debtor;
		if (null != old) {
			old.getMandates().remove(this);
		}
		if (null != debtor && !debtor.getMandates().contains(this)) {
			debtor.getMandates().add(this);
		}
		firePropertyChange("debtor", old, debtor);
	}

	public DirectDebitContract getDirectDebitContract() {
		return directDebitContract;
	}

	public void setDirectDebitContract(final DirectDebitContract directDebitContract) {
		firePropertyChange("directDebitContract", this.directDebitContract,
				this.directDebitContract = directDebitContract);
	}

	/** @return the sequence type of the next collection under this mandate */
	public SequenceType1Code getSeqTp() {
		return seqTp;
	}

	public void setSeqTp(final SequenceType1Code seqTp) {
		firePropertyChange("seqTp", this.seqTp, this.seqTp = seqTp);
	}

	public DirectDebitMandateStatus getStatus() {
		return status;
	}

	public void setStatus(final DirectDebitMandateStatus status) {
		firePropertyChange("status", this.status, this.status = status);
	}

	public BigDecimal getDefaultAmount() {
		return defaultAmount;
	}

	public void setDefaultAmount(final BigDecimal defaultAmount) {
		firePropertyChange("defaultAmount", this.defaultAmount, this.defaultAmount = defaultAmount);
	}

	/**
	 * @return the default amount cut to the number of decimals of its currency (an imported amount
	 *         can have more), or null when there is no amount
	 */
	public BigDecimal getDefaultAmountRounded() {
		if (null == defaultAmount) {
			return null;
		}
		final int digits = null == defaultCurrency ? 2 : defaultCurrency.getDefaultFractionDigits();
		return defaultAmount.setScale(digits, RoundingMode.DOWN);
	}

	public Currency getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(final Currency defaultCurrency) {
		firePropertyChange("defaultCurrency", this.defaultCurrency, this.defaultCurrency = defaultCurrency);
	}

	@Override
	public String toString() {
		return String.valueOf(mandateReference);
	}
}
