package com.zennofen.sepa;

import com.zennofen.domain.AbstractBatch;
import com.zennofen.domain.AbstractBatchElement;
import com.zennofen.domain.CountryCode;
import com.zennofen.domain.Currency;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.importer.BatchImporter;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads a SEPA payment initiation (pain.001 or pain.008) into a batch: the group header and the first
 * payment information give the batch, each transaction with its payment information becomes an entry.
 * A file whose transactions lack an amount or an account, or whose count or control sum disagree with
 * the group header, is damaged: nothing of it is imported.
 *
 * @param <D> the JAXB document of the version
 * @param <B> the batch
 * @param <E> the transaction
 */
public abstract class PainReader<D, B extends AbstractBatch & TransactionBatch<E>, E extends AbstractBatchElement>
		extends Iso20022Reader<D>
		implements BatchImporter<B, E> {

	private final String root;
	private final String transaction;
	private JAXBElement<D> document;
	private B batch;

	/**
	 * @param root        the name of the message element (CstmrDrctDbtInitn, CstmrCdtTrfInitn)
	 * @param transaction the name of the transaction element of a payment information
	 */
	protected PainReader(final Class<D> documentClass, final String root, final String transaction) {
		super(documentClass);
		this.root = root;
		this.transaction = transaction;
	}

	/**
	 * Reads the file; a message of another version has no {@code root} element in the document returned
	 *
	 * @throws JAXBException where the file is no XML
	 */
	public JAXBElement<D> fromFile(final File file) throws JAXBException {
		return document = readAnyVersion(new StreamSource(file));
	}

	@Override
	public void parse() throws IOException {
		final Object message = get(document.getValue(), root);
		if (null == message) {
			throw new IOException("The file has no " + root);
		}
		final List<Object> pmtInfs = all(message, "PmtInf");
		final B read = newBatch(message, pmtInfs.isEmpty() ? null : pmtInfs.get(0));
		read.setMsgId(str(message, "GrpHdr.MsgId"));
		read.setInitgPty_Nm(str(message, "GrpHdr.InitgPty.Nm"));
		read.setInitgPty_Id_OrgId_Othr_Id(str(message, "GrpHdr.InitgPty.Id.OrgId.Othr.Id"));
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		for (final Object pmtInf : pmtInfs) {
			for (final Object tx : all(pmtInf, transaction)) {
				final E element = add(read, pmtInf, tx);
				element.setPmtInfId(str(pmtInf, "PmtInfId"));
				final String endToEndId = str(tx, "PmtId.EndToEndId");
				element.setEndToEndId("NOTPROVIDED".equals(endToEndId) ? null : endToEndId);
				element.setInstdAmt(amount(tx, "InstdAmt|Amt.InstdAmt"));
				element.setInstdAmt_Ccy(Currency.valueOf(str(tx, "InstdAmt.Ccy|Amt.InstdAmt.Ccy")));
				element.setUltmtDbtr_Nm(either(tx, pmtInf, "UltmtDbtr.Nm"));
				element.setUltmtCdtr_Nm(either(tx, pmtInf, "UltmtCdtr.Nm"));
				element.setPurp_Cd(str(tx, "Purp.Cd"));
				element.setCtgyPurp_Cd(either(tx, pmtInf, "PmtTpInf.CtgyPurp.Cd"));
				element.setRmtInf_Ustrd(str(tx, "RmtInf.Ustrd"));
				element.setRmtInf_Strd_CdtrRefInf_Ref(str(tx, "RmtInf.Strd.CdtrRefInf.Ref"));
				if (null == element.getInstdAmt() || element.getInstdAmt().signum() <= 0 || null == account(element)) {
					throw new IOException("Transaction " + count + " of " + element.getPmtInfId() + " has no amount or account");
				}
				sum = sum.add(element.getInstdAmt());
				count++;
			}
		}
		final BigDecimal ctrlSum = amount(message, "GrpHdr.CtrlSum");
		if (count != Integer.parseInt(str(message, "GrpHdr.NbOfTxs")) || null != ctrlSum && ctrlSum.compareTo(sum) != 0) {
			throw new IOException("The transactions do not match the number and control sum of the group header");
		}
		batch = read;
	}

	/** The batch with the data of the own bank account from the first payment information (null where none) */
	protected abstract B newBatch(Object message, Object pmtInf);

	/** A new transaction in the batch, with what its kind has of the payment information and the transaction */
	protected abstract E add(B batch, Object pmtInf, Object tx);

	/** The account of the other party, needed in every transaction */
	protected abstract String account(E element);

	/** Sets the address of the party at the path from its country and first two address lines */
	protected static void address(final Object node, final String party, final Consumer<CountryCode> country,
			final Consumer<String> line1, final Consumer<String> line2) {
		country.accept(EnumUtils.getEnum(CountryCode.class, str(node, party + ".PstlAdr.Ctry")));
		final List<Object> lines = all(node, party + ".PstlAdr.AdrLine");
		line1.accept(lines.isEmpty() ? null : lines.get(0).toString());
		line2.accept(lines.size() < 2 ? null : lines.get(1).toString());
	}

	/** The BIC of the agent at the path (BIC up to version 3, BICFI after) */
	protected static String bic(final Object node, final String agent) {
		return str(node, agent + ".FinInstnId.BIC|" + agent + ".FinInstnId.BICFI");
	}

	/** The text at the path of the transaction, or of its payment information where the transaction has none */
	protected static String either(final Object tx, final Object pmtInf, final String path) {
		return StringUtils.defaultIfEmpty(str(tx, path), str(pmtInf, path));
	}

	@Override
	public Collection<E> getBeans() {
		return batch.getEntries();
	}

	@Override
	public B getBatch() {
		return batch;
	}
}
