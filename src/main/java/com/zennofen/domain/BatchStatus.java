package com.zennofen.domain;

/**
 * Where a batch is in its life: a draft can be edited; an exported batch is locked until it is
 * unlocked (set back to draft) and can be reconciled with bank statements.
 */
public enum BatchStatus {
	DRAFT,
	EXPORTED
}
