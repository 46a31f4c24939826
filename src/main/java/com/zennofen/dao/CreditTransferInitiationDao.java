package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.validation.Validator;

import java.time.LocalDate;

/**
 * Data access for credit transfers.
 */
public class CreditTransferInitiationDao extends BatchElementDao<CreditTransferInitiation, CreditTransferBatch> {

	@Inject
	public CreditTransferInitiationDao() {
		super(CreditTransferInitiation.class);
	}

	/**
	 * Sets the currency of the batch's account (or euro) and execution today, or on the next TARGET2 day; for euro
	 * transfers the service level SEPA with charges following it (SLEV), for others shared charges (SHAR).
	 */
	@Override
	public void setDefaults(final CreditTransferInitiation element) {
		final CreditTransferBatch batch = element.getBatch();
		// Copied from the batch account only when the transaction has no currency, and before
		// initDefaults, which may set one.
		if (null == element.getInstdAmt_Ccy() && null != batch && null != batch.getAcct_Ccy()) {
			element.setInstdAmt_Ccy(batch.getAcct_Ccy());
		}
		element.initDefaults();
		if (null == element.getReqdExctnDt()) {
			// An offset of 0 keeps today if it is a TARGET2 day, else the next one.
			element.setReqdExctnDt(Validator.addTargetDays(LocalDate.now(), 0));
		}
		// Decided after the currency defaults above, so a currency taken from the batch counts.
		final boolean euro = Currency.EUR == element.getInstdAmt_Ccy();
		if (euro && null == element.getSvcLvl_Cd()) {
			element.setSvcLvl_Cd("SEPA");
		}
		if (null == element.getChrgBr()) {
			// Only an unset charge bearer is filled.
			element.setChrgBr(euro ? "SLEV" : "SHAR");
		}
	}
}
