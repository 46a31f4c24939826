/*
 * Builds the columns of the PDF overview of a credit transfer batch and hands them to the
 * inherited overview builder, along with the batch, a title, the batch's entries and the injected
 * comparator. The map keeps insertion order, so the order of the put calls fixes the column order.
 * The advanced columns are added only when showAdvancedFields is set. If setComparator was never
 * called, null is passed on as the comparator.
 */
package com.zennofen.exporter.fop;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.CreditTransferPdfComparator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/** The PDF overview of a credit transfer batch: creditors, accounts, execution dates and amounts */
public class FopExporterSct extends FopExporter<CreditTransferBatch> {

	/**
	 * Passed unchanged to the inherited overview builder; it stays null until setComparator is
	 * called.
	 */
	private CreditTransferPdfComparator comparator;

	public void setComparator(final CreditTransferPdfComparator comparator) {
		this.comparator = comparator;
	}

	@Override
	protected Overview overview() {
		// A LinkedHashMap keeps the columns in the order they are put, so the advanced columns
		// land between Account and Execution date.
		final Map<String, Function<CreditTransferInitiation, Object>> columns = new LinkedHashMap<>();
		columns.put("Creditor", CreditTransferInitiation::getCdtr_Nm);
		// Falls back to the other account ID when the IBAN is null, empty or whitespace; for
		// example, an IBAN of "" and another ID of "12345" shows "12345".
		columns.put("Account", e -> StringUtils.defaultIfBlank(e.getCdtrAcct_Id_IBAN(), e.getCdtrAcct_Id_Othr_Id()));
		if (showAdvancedFields) {
			columns.put("BIC", CreditTransferInitiation::getCdtrAgt_FinInstnId_BIC);
			columns.put("Charges", CreditTransferInitiation::getChrgBr);
			columns.put("End to end ID", CreditTransferInitiation::getEndToEndId);
		}
		columns.put("Execution date", CreditTransferInitiation::getReqdExctnDt);
		columns.put("Amount", FopExporter::amount);
		columns.put("Remittance information", CreditTransferInitiation::getRmtInf_Ustrd);
		return overview(batch, "Credit transfer batch", batch.getEntries(), comparator, columns);
	}
}
