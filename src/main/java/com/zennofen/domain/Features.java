package com.zennofen.domain;

import jakarta.persistence.Embeddable;

/**
 * The features that a licence grants beyond its product: support, updates, the online backup,
 * reconciliation with bank statements and currencies other than the euro. Part of the licence (and of
 * its signed JSON).
 */
@Embeddable
public class Features {

	private boolean support;

	private boolean updates;

	private boolean onlineBackup;

	private boolean reconciliation;

	private boolean multiCurrency;

	public boolean isSupport() {
		return support;
	}

	public void setSupport(final boolean support) {
		this.support = support;
	}

	public boolean isUpdates() {
		return updates;
	}

	public void setUpdates(final boolean updates) {
		this.updates = updates;
	}

	public boolean isOnlineBackup() {
		return onlineBackup;
	}

	public void setOnlineBackup(final boolean onlineBackup) {
		this.onlineBackup = onlineBackup;
	}

	public boolean isReconciliation() {
		return reconciliation;
	}

	public void setReconciliation(final boolean reconciliation) {
		this.reconciliation = reconciliation;
	}

	public boolean isMultiCurrency() {
		return multiCurrency;
	}

	public void setMultiCurrency(final boolean multiCurrency) {
		this.multiCurrency = multiCurrency;
	}
}
