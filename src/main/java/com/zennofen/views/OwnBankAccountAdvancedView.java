/*
 * Exposes an own bank account's advanced settings to data binding as bean properties; every getter
 * and setter passes straight through to the wrapped account, so an edit changes that account at
 * once and there is no copy to commit or discard. The view fires no property change events of its
 * own, so listeners hear of a change only if the account's setters announce it.
 */
package com.zennofen.views;

import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.HashEncoding;
import com.zennofen.domain.HashType;
import com.zennofen.domain.NonSepaCtFormat;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.SctFormat;
import com.zennofen.domain.SddFormat;

import iso.std.iso._20022.tech.xsd.pain_001_001.ChargeBearerType1Code;

/**
 * The advanced settings of an own bank account: initiating party id, file formats, charge bearer and hashes.
 */
public class OwnBankAccountAdvancedView extends AbstractModelObject {

	/**
	 * The one account that every property reads and writes; it is final, so the view never
	 * switches accounts, and it must not be null, since each accessor dereferences it without a
	 * check.
	 */
	private final OwnBankAccount oba;

	public OwnBankAccountAdvancedView(final OwnBankAccount ownBankAccount) {
		this.oba = ownBankAccount;
	}

	/**
	 * The same account field that OwnBankAccountCUCView edits, so both views always show one
	 * value.
	 */
	public String getInitgPty_Id_OrgId_Othr_Id() {
		return oba.getInitgPty_Id_OrgId_Othr_Id();
	}

	public void setInitgPty_Id_OrgId_Othr_Id(final String id) {
		oba.setInitgPty_Id_OrgId_Othr_Id(id);
	}

	public SddFormat getDefaultSddFormat() {
		return oba.getDefaultSddFormat();
	}

	public void setDefaultSddFormat(final SddFormat format) {
		oba.setDefaultSddFormat(format);
	}

	public SctFormat getDefaultSctFormat() {
		return oba.getDefaultSctFormat();
	}

	public void setDefaultSctFormat(final SctFormat format) {
		oba.setDefaultSctFormat(format);
	}

	/**
	 * The same account field that OwnBankAccountNonSepaCtFormatView edits.
	 */
	public NonSepaCtFormat getNonSepaCtFormat() {
		return oba.getNonSepaCtFormat();
	}

	public void setNonSepaCtFormat(final NonSepaCtFormat format) {
		oba.setNonSepaCtFormat(format);
	}

	public ChargeBearerType1Code getDefaultCtChargeBearer() {
		return oba.getDefaultCtChargeBearer();
	}

	public void setDefaultCtChargeBearer(final ChargeBearerType1Code chargeBearer) {
		oba.setDefaultCtChargeBearer(chargeBearer);
	}

	public boolean isOmitBicInSepaPayments() {
		return oba.isOmitBicInSepaPayments();
	}

	public void setOmitBicInSepaPayments(final boolean omit) {
		oba.setOmitBicInSepaPayments(omit);
	}

	public HashType getAppendedHashSdd() {
		return oba.getAppendedHashSdd();
	}

	public void setAppendedHashSdd(final HashType hash) {
		oba.setAppendedHashSdd(hash);
	}

	/**
	 * The appended hash is set separately for SDD and SCT files, while the hash encoding below is
	 * one value for both.
	 */
	public HashType getAppendedHashSct() {
		return oba.getAppendedHashSct();
	}

	public void setAppendedHashSct(final HashType hash) {
		oba.setAppendedHashSct(hash);
	}

	public HashEncoding getHashEncoding() {
		return oba.getHashEncoding();
	}

	public void setHashEncoding(final HashEncoding encoding) {
		oba.setHashEncoding(encoding);
	}
}
