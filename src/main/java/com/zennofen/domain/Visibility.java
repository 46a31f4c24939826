package com.zennofen.domain;

/**
 * Whether a batch is shown in the batch overviews, or archived (hidden unless archived batches are
 * asked for).
 */
public enum Visibility {
	VISIBLE,
	ARCHIVED
}
