/*
 * Base of the two table views of a group membership: it keeps the membership and passes the direct
 * debit and credit transfer amount, currency and text straight to it, while each subclass adds the
 * columns for the side that lists the membership, the group or the peer bank account. The view
 * holds no values of its own, so an edit made through either subclass lands in the shared
 * membership at once.
 */
package com.zennofen.views;

import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitMandate;
import com.zennofen.domain.PeerBankAccountGroupMembership;

import java.math.BigDecimal;

/**
 * A membership of a peer bank account in a group, as a table shows it: its amounts, texts and mandate, which
 * it changes in the membership.
 */
public abstract class PeerBankAccountGroupMembershipView extends AbstractModelObject {

	/**
	 * Protected so that the subclasses can read the group or the peer bank account from it; final,
	 * so a view row always stands for the same membership.
	 */
	protected final PeerBankAccountGroupMembership membership;

	protected PeerBankAccountGroupMembershipView(final PeerBankAccountGroupMembership membership) {
		this.membership = membership;
	}

	public PeerBankAccountGroupMembership getPeerBankAccountGroupMembership() {
		return membership;
	}

	/**
	 * Nothing here checks the amount's sign, scale or currency; any value the cell supplies, null
	 * included, goes to the membership.
	 */
	public BigDecimal getDirectDebitAmount() {
		return membership.getDirectDebitAmount();
	}

	public void setDirectDebitAmount(final BigDecimal amount) {
		membership.setDirectDebitAmount(amount);
	}

	public Currency getDirectDebitCurrency() {
		return membership.getDirectDebitCurrency();
	}

	public void setDirectDebitCurrency(final Currency currency) {
		membership.setDirectDebitCurrency(currency);
	}

	public String getDirectDebitRemittanceInformation() {
		return membership.getDirectDebitRemittanceInformation();
	}

	public void setDirectDebitRemittanceInformation(final String text) {
		membership.setDirectDebitRemittanceInformation(text);
	}

	/**
	 * There is no setter, so a table cell bound to the mandate can show it but cannot change it.
	 */
	public DirectDebitMandate getDirectDebitMandate() {
		return membership.getDirectDebitMandate();
	}

	public BigDecimal getCreditTransferAmount() {
		return membership.getCreditTransferAmount();
	}

	public void setCreditTransferAmount(final BigDecimal amount) {
		membership.setCreditTransferAmount(amount);
	}

	public Currency getCreditTransferCurrency() {
		return membership.getCreditTransferCurrency();
	}

	public void setCreditTransferCurrency(final Currency currency) {
		membership.setCreditTransferCurrency(currency);
	}

	public String getCreditTransferRemittanceInformation() {
		return membership.getCreditTransferRemittanceInformation();
	}

	public void setCreditTransferRemittanceInformation(final String text) {
		membership.setCreditTransferRemittanceInformation(text);
	}
}
