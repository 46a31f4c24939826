/*
 * Builds the columns of the PDF overview of a direct debit batch and hands them to the inherited
 * overview builder with the batch, a title, its entries and the injected comparator. It also
 * passes one extra line naming the creditor scheme ID. The columns keep the order of the put
 * calls. The BIC, signature date, sequence type and end-to-end ID appear only when
 * showAdvancedFields is set.
 */
package com.zennofen.exporter.fop;

import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitPdfComparator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** The PDF overview of a direct debit batch: debtors, mandates, collection dates and amounts */
public class FopExporterSdd extends FopExporter<DirectDebitBatch> {

	private DirectDebitPdfComparator comparator;

	public void setComparator(final DirectDebitPdfComparator comparator) {
		this.comparator = comparator;
	}

	@Override
	protected Overview overview() {
		// Insertion order matters here: the advanced columns are added after Mandate and before
		// Collection date.
		final Map<String, Function<DirectDebitInitiation, Object>> columns = new LinkedHashMap<>();
		columns.put("Debtor", DirectDebitInitiation::getDbtr_Nm);
		columns.put("IBAN", DirectDebitInitiation::getDbtrAcct_Id_IBAN);
		columns.put("Mandate", DirectDebitInitiation::getMndtId);
		if (showAdvancedFields) {
			columns.put("BIC", DirectDebitInitiation::getDbtrAgt_FinInstnId_BIC);
			columns.put("Signed", DirectDebitInitiation::getDtOfSgntr);
			columns.put("Sequence", DirectDebitInitiation::getSeqTp);
			columns.put("End to end ID", DirectDebitInitiation::getEndToEndId);
		}
		columns.put("Collection date", DirectDebitInitiation::getReqdColltnDt);
		columns.put("Amount", FopExporter::amount);
		columns.put("Remittance information", DirectDebitInitiation::getRmtInf_Ustrd);
		// Objects.toString with "" turns a missing creditor scheme ID into "Creditor ID: " instead
		// of "Creditor ID: null".
		return overview(batch, "Direct debit batch", batch.getEntries(), comparator, columns,
				"Creditor ID: " + Objects.toString(batch.getCdtrSchmeId_Id(), ""));
	}
}
