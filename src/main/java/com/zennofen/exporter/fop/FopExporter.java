package com.zennofen.exporter.fop;

import com.zennofen.domain.AbstractBatch;
import com.zennofen.domain.AbstractBatchElement;
import com.zennofen.domain.Currency;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.service.BatchService;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.util.JAXBSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;

/**
 * A batch overview as PDF (or another output format of Apache FOP, see {@link MimeConstants}): the batch's
 * identification, own bank account, number of transactions and totals, then a table of its transactions in the
 * order of the comparator (more columns with the advanced fields). JAXB hands the overview as XML to the XSL-FO
 * template batch.xsl beside this class.
 *
 * @param <B> the kind of batch
 */
public abstract class FopExporter<B extends TransactionBatch<?>> {

	/** The overview as the template reads it */
	@XmlRootElement(name = "batch")
	public static class Overview {
		public String title;
		public List<String> info = new ArrayList<>();
		public List<String> col = new ArrayList<>();
		public List<Row> row = new ArrayList<>();
	}

	/** The cells of a transaction */
	public static class Row {
		public List<String> c = new ArrayList<>();
	}

	protected B batch;

	protected boolean showAdvancedFields;

	public void setBatch(final B batch) {
		this.batch = batch;
	}

	public void setShowAdvancedFields(final boolean showAdvancedFields) {
		this.showAdvancedFields = showAdvancedFields;
	}

	protected abstract Overview overview();

	/** Writes the overview of the batch to the stream, which it closes, in the format of the MIME type */
	public void export(final OutputStream out, final String mimeType)
			throws FOPException, JAXBException, IOException, URISyntaxException, TransformerException {
		try (out) {
			final String template = FopExporter.class.getResource("batch.xsl").toURI().toString();
			TransformerFactory.newInstance().newTransformer(new StreamSource(template)).transform(
					new JAXBSource(JAXBContext.newInstance(Overview.class), overview()),
					new SAXResult(
							FopFactory.newInstance(new File(".").toURI()).newFop(mimeType, out).getDefaultHandler()));
		}
	}

	/** The overview with the batch's lines, the extra lines and a row per transaction in the columns */
	protected static <E extends AbstractBatchElement> Overview overview(final AbstractBatch batch, final String title,
			final List<E> entries, final Comparator<? super E> order, final Map<String, Function<E, Object>> columns,
			final String... lines) {
		final Overview overview = new Overview();
		overview.title = title + ": " + Objects.toString(batch.getDescription(), "");
		overview.info.add("Message ID: " + Objects.toString(batch.getMsgId(), "") + ", " + batch.getStatus());
		overview.info.add("Account: " + format(batch.getNm()) + ", " + format(batch.getAcct_Id_IBAN()) + ", "
				+ format(batch.getAgt_FinInstnId_BIC()));
		overview.info.addAll(List.of(lines));
		overview.info.add("Transactions: " + entries.size() + ", total "
				+ BatchService
						.sum(entries, AbstractBatchElement::getInstdAmt_Ccy, AbstractBatchElement::getInstdAmtRounded)
						.entrySet().stream().map(t -> amount(t.getValue(), t.getKey()))
						.collect(Collectors.joining(", ")));
		overview.col.addAll(columns.keySet());
		final List<E> sorted = new ArrayList<>(entries);
		if (null != order) {
			sorted.sort(order);
		}
		for (final E e : sorted) {
			final Row row = new Row();
			columns.values().forEach(column -> row.c.add(format(column.apply(e))));
			overview.row.add(row);
		}
		return overview;
	}

	protected static String amount(final AbstractBatchElement e) {
		return null == e.getInstdAmt() ? "" : amount(e.getInstdAmtRounded(), e.getInstdAmt_Ccy());
	}

	private static String amount(final BigDecimal amount, final Currency currency) {
		final Currency c = Objects.requireNonNullElse(currency, Currency.EUR);
		final NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumFractionDigits(c.getDefaultFractionDigits());
		return format.format(amount) + " " + c;
	}

	/** The value as text; long words (IBANs, identifications) may break after every tenth character */
	private static String format(final Object value) {
		return (value instanceof LocalDate date ? date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
				: Objects.toString(value, "")).replaceAll("(\\S{10})(?=\\S)", "$1\u200B");
	}
}
