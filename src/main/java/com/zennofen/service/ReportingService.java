package com.zennofen.service;

import com.zennofen.domain.Batch;
import com.zennofen.domain.BatchElement;
import com.zennofen.domain.ReconciliationStatus;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Statistics of batches: how many transactions and how much of the amount reached each reconciliation
 * status.
 */
public class ReportingService {

	/** The transactions of a batch with one reconciliation status: their number and total rounded amount */
	public static class ReconciliationStatusStats {

		public final ReconciliationStatus reconciliationStatus;

		public final long count;

		public final BigDecimal totalAmount;

		public ReconciliationStatusStats(final ReconciliationStatus reconciliationStatus, final long count,
				final BigDecimal totalAmount) {
			this.reconciliationStatus = reconciliationStatus;
			this.count = count;
			this.totalAmount = totalAmount;
		}
	}

	/** One entry per reconciliation status that transactions of the batch have, in the order of the statuses */
	public List<ReconciliationStatusStats> getReconciliationStatusStats(final Batch<? extends BatchElement<?>, ?> batch) {
		final Map<ReconciliationStatus, List<BatchElement<?>>> byStatus = batch.getEntries().stream()
				.collect(Collectors.groupingBy(
						e -> Objects.requireNonNullElse(e.getReconciliationStatus(), ReconciliationStatus.NONE),
						() -> new EnumMap<>(ReconciliationStatus.class), Collectors.toList()));
		return byStatus.entrySet().stream().map(s -> new ReconciliationStatusStats(s.getKey(), s.getValue().size(),
				s.getValue().stream().map(BatchElement::getInstdAmtRounded).filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add)))
				.collect(Collectors.toList());
	}
}
