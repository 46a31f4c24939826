package com.zennofen.sepa;

import com.zennofen.domain.AbstractBatch;
import com.zennofen.domain.AbstractBatchElement;
import com.zennofen.domain.CountryCode;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.SctFormat;
import com.zennofen.domain.SddFormat;
import com.zennofen.domain.TransactionLimits;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlSchema;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes batches as SEPA XML through the JAXB classes of the ISO 20022 schemas: a direct debit batch as
 * pain.008.001.02, a credit transfer batch as pain.001.001.03, or as pain.001.001.09 where a transfer is no SEPA
 * payment (not in euro, or to an account outside SEPA or without IBAN). The transactions go into payment
 * information groups of one date and payment type, each with its number of transactions and control sum; the
 * group's identification is written into its transactions. The Italian formats (CBI) name the identification of
 * the initiating party (the CUC) as issued by CBI. Needs neither database nor GUI.
 */
public final class SepaExporter {

	/** How far a batch passes the transaction limits of its own bank account; all zero where it keeps them */
	public static class TransactionLimitsResult {

		/** The number of transactions above the largest amount of one transaction */
		public int transactionAmountExceeded;

		/** 1 where the batch's total is above the largest amount of a batch */
		public int batchAmountExceeded;

		/** The number of transactions beyond the largest number of a batch */
		public int batchNumberExceeded;
	}

	private SepaExporter() {
	}

	/** Checks the transactions of a batch of the class (direct debit or credit transfer) against the limits */
	public static void checkLimits(final Class<?> batchClass, final List<? extends AbstractBatchElement> entries,
			final TransactionLimits limits) throws TransactionLimitExceededException {
		final TransactionLimitsResult result = new TransactionLimitsResult();
		final BigDecimal maxAmount = limits.maxAmountPerTransaction(batchClass);
		final BigDecimal maxTotal = limits.maxAmountPerBatch(batchClass);
		final Integer maxNumber = limits.maxNumberPerBatch(batchClass);
		result.transactionAmountExceeded = (int) entries.stream()
				.filter(e -> null != maxAmount && amount(e).compareTo(maxAmount) > 0).count();
		result.batchAmountExceeded = null != maxTotal && sum(entries).compareTo(maxTotal) > 0 ? 1 : 0;
		result.batchNumberExceeded = null == maxNumber ? 0 : Math.max(0, entries.size() - maxNumber);
		if (result.transactionAmountExceeded + result.batchAmountExceeded + result.batchNumberExceeded > 0) {
			throw new TransactionLimitExceededException(result);
		}
	}

	/** Whether a credit transfer is a SEPA payment: in euro to an IBAN of a SEPA country */
	public static boolean isSepa(final CreditTransferInitiation e) {
		final String iban = StringUtils.trimToEmpty(e.getCdtrAcct_Id_IBAN()).toUpperCase();
		return (null == e.getInstdAmt_Ccy() || Currency.EUR == e.getInstdAmt_Ccy()) && iban.length() > 2
				&& EnumUtils.isValidEnum(CountryCode.class, iban.substring(0, 2));
	}

	/**
	 * The transactions of a direct debit batch as pain.008.001.02.
	 *
	 * @param account the batch's own bank account, for its format; null for the SEPA format
	 */
	public static byte[] exportDirectDebits(final DirectDebitBatch batch, final List<DirectDebitInitiation> entries,
			final OwnBankAccount account) throws JAXBException {
		final Object document = new iso.std.iso._20022.tech.xsd.pain_008_001.Document();
		final XmlPath message = header(new XmlPath(document).at("CstmrDrctDbtInitn"), batch, entries,
				null != account && SddFormat.IT == account.getDefaultSddFormat());
		int n = 0;
		for (final List<DirectDebitInitiation> group : groups(entries,
				e -> Arrays.asList(e.getLclInstrm_Cd(), e.getSeqTp(), e.getReqdColltnDt(), e.getCtgyPurp_Cd(),
						e.getCdtrSchmeId_Id(), e.getCdtr_Nm(), e.getCdtrAcct_Id_IBAN(),
						e.getCdtrAgt_FinInstnId_BIC()))) {
			final DirectDebitInitiation f = group.get(0);
			final XmlPath p = paymentInfo(message, batch, group, ++n, "DD").set("PmtTpInf.SvcLvl.Cd", "SEPA")
					.set("PmtTpInf.LclInstrm.Cd", or(f.getLclInstrm_Cd(), "CORE")).set("PmtTpInf.SeqTp", f.getSeqTp())
					.set("PmtTpInf.CtgyPurp.Cd", f.getCtgyPurp_Cd()).set("ReqdColltnDt", f.getReqdColltnDt());
			party(p, "Cdtr", or(f.getCdtr_Nm(), batch.getNm()), batch);
			agent(p.set("CdtrAcct.Id.IBAN", or(f.getCdtrAcct_Id_IBAN(), batch.getAcct_Id_IBAN())), "CdtrAgt",
					or(f.getCdtrAgt_FinInstnId_BIC(), batch.getAgt_FinInstnId_BIC()), "BIC").set("ChrgBr", "SLEV")
					.set("CdtrSchmeId.Id.PrvtId.Othr.Id", or(f.getCdtrSchmeId_Id(), batch.getCdtrSchmeId_Id()))
					.set("CdtrSchmeId.Id.PrvtId.Othr.SchmeNm.Prtry", "SEPA");
			for (final DirectDebitInitiation e : group) {
				final String m = "DrctDbtTx.MndtRltdInf.", a = m + "AmdmntInfDtls.", o = a + "OrgnlCdtrSchmeId.";
				final XmlPath t = p.at("DrctDbtTxInf").set("PmtId.EndToEndId", e.getEndToEndId())
						.set("InstdAmt.Value", amount(e)).set("InstdAmt.Ccy", "EUR").set(m + "MndtId", e.getMndtId())
						.set(m + "DtOfSgntr", e.getDtOfSgntr());
				if (e.isAmdmntInd()) {
					t.set(m + "AmdmntInd", true).set(a + "OrgnlMndtId", e.getOrgnlMndtId())
							.set(o + "Nm", e.getOrgnlCdtrSchmeId_Nm())
							.set(o + "Id.PrvtId.Othr.Id", e.getOrgnlCdtrSchmeId_Id())
							.set(o + "Id.PrvtId.Othr.SchmeNm.Prtry",
									StringUtils.isBlank(e.getOrgnlCdtrSchmeId_Id()) ? null : "SEPA")
							.set(a + "OrgnlDbtrAcct.Id." + (e.isOrgnlDbtrAgt_SMNDA() ? "Othr.Id" : "IBAN"),
									e.isOrgnlDbtrAgt_SMNDA() ? "SMNDA" : e.getOrgnlDbtrAcct_Id_IBAN());
				}
				agent(t, "DbtrAgt", e.getDbtrAgt_FinInstnId_BIC(), "BIC");
				party(t, "Dbtr", e.getDbtr_Nm(), e.getDbtr_PstlAdr_Ctry(), e.getDbtr_PstlAdr_AdrLine1(),
						e.getDbtr_PstlAdr_AdrLine2());
				remittance(t.set("DbtrAcct.Id.IBAN", e.getDbtrAcct_Id_IBAN()), e, true);
			}
		}
		return marshal(document);
	}

	/**
	 * The transactions of a credit transfer batch as pain.001.001.03, or as pain.001.001.09 where one is no SEPA
	 * payment or the batch's account is not in euro.
	 *
	 * @param account the batch's own bank account, for its format and default charge bearer; null for the SEPA
	 *                format
	 */
	public static byte[] exportCreditTransfers(final CreditTransferBatch batch,
			final List<CreditTransferInitiation> entries, final OwnBankAccount account) throws JAXBException {
		final boolean v9 = null != batch.getAcct_Ccy() && Currency.EUR != batch.getAcct_Ccy()
				|| !entries.stream().allMatch(SepaExporter::isSepa);
		final Object document = v9 ? new iso.std.iso._20022.tech.xsd.pain_001_001_09.Document()
				: new iso.std.iso._20022.tech.xsd.pain_001_001.Document();
		final String bic = v9 ? "BICFI" : "BIC";
		final String chrgBr = null == account || null == account.getDefaultCtChargeBearer() ? null
				: account.getDefaultCtChargeBearer().name();
		final XmlPath message = header(new XmlPath(document).at("CstmrCdtTrfInitn"), batch, entries,
				null != account && SctFormat.IT == account.getDefaultSctFormat());
		int n = 0;
		for (final List<CreditTransferInitiation> group : groups(entries, e -> Arrays.asList(e.getReqdExctnDt(),
				e.getInstrPrty(), e.getSvcLvl_Cd(), e.getCtgyPurp_Cd(), e.getDbtr_Nm(), e.getDbtrAcct_Id_IBAN(),
				e.getDbtrAgt_FinInstnId_BIC()))) {
			final CreditTransferInitiation f = group.get(0);
			final XmlPath p = paymentInfo(message, batch, group, ++n, "TRF").set("PmtTpInf.InstrPrty", f.getInstrPrty())
					.set("PmtTpInf.SvcLvl.Cd", v9 ? f.getSvcLvl_Cd() : "SEPA")
					.set("PmtTpInf.CtgyPurp.Cd", f.getCtgyPurp_Cd())
					.set(v9 ? "ReqdExctnDt.Dt" : "ReqdExctnDt", f.getReqdExctnDt());
			party(p, "Dbtr", or(f.getDbtr_Nm(), batch.getNm()), batch);
			agent(p.set("DbtrAcct.Id.IBAN", or(f.getDbtrAcct_Id_IBAN(), batch.getAcct_Id_IBAN()))
					.set("DbtrAcct.Ccy", v9 ? batch.getAcct_Ccy() : null), "DbtrAgt",
					or(f.getDbtrAgt_FinInstnId_BIC(), batch.getAgt_FinInstnId_BIC()), bic)
					.set("ChrgBr", v9 ? null : "SLEV");
			for (final CreditTransferInitiation e : group) {
				final XmlPath t = p.at("CdtTrfTxInf").set("PmtId.EndToEndId", e.getEndToEndId())
						.set("Amt.InstdAmt.Value", amount(e))
						.set("Amt.InstdAmt.Ccy", Objects.requireNonNullElse(e.getInstdAmt_Ccy(), Currency.EUR))
						.set("ChrgBr", v9 ? or(e.getChrgBr(), chrgBr) : null)
						.set("CdtrAgt.FinInstnId." + bic, e.getCdtrAgt_FinInstnId_BIC());
				if (v9) {
					party(t, "CdtrAgt.FinInstnId", e.getCdtrAgt_FinInstnId_Nm(), e.getCdtrAgt_FinInstnId_PstlAdr_Ctry(),
							e.getCdtrAgt_FinInstnId_PstlAdr_AdrLine1(), e.getCdtrAgt_FinInstnId_PstlAdr_AdrLine2())
							.set("CdtrAcct.Id.Othr.Id",
									StringUtils.isBlank(e.getCdtrAcct_Id_IBAN()) ? e.getCdtrAcct_Id_Othr_Id() : null);
				}
				party(t, "Cdtr", e.getCdtr_Nm(), e.getCdtr_PstlAdr_Ctry(), e.getCdtr_PstlAdr_AdrLine1(),
						e.getCdtr_PstlAdr_AdrLine2());
				remittance(t.set("CdtrAcct.Id.IBAN", e.getCdtrAcct_Id_IBAN()), e, !v9);
			}
		}
		return marshal(document);
	}

	private static XmlPath header(final XmlPath message, final AbstractBatch batch,
			final List<? extends AbstractBatchElement> entries, final boolean cbi) {
		final String id = batch.getInitgPty_Id_OrgId_Othr_Id();
		return message.set("GrpHdr.MsgId", batch.getMsgId()).set("GrpHdr.CreDtTm", batch.getCreDtTm())
				.set("GrpHdr.NbOfTxs", String.valueOf(entries.size())).set("GrpHdr.CtrlSum", sum(entries))
				.set("GrpHdr.InitgPty.Nm", StringUtils.left(or(batch.getInitgPty_Nm(), batch.getNm()), 70))
				.set("GrpHdr.InitgPty.Id.OrgId.Othr.Id", id)
				.set("GrpHdr.InitgPty.Id.OrgId.Othr.Issr", cbi && StringUtils.isNotBlank(id) ? "CBI" : null);
	}

	private static XmlPath paymentInfo(final XmlPath message, final AbstractBatch batch,
			final List<? extends AbstractBatchElement> group, final int n, final String method) {
		final String id = batch.getMsgId() + "-" + n;
		group.forEach(e -> e.setPmtInfId(id));
		return message.at("PmtInf").set("PmtInfId", id).set("PmtMtd", method)
				.set("NbOfTxs", String.valueOf(group.size())).set("CtrlSum", sum(group));
	}

	private static XmlPath party(final XmlPath p, final String party, final String name, final AbstractBatch batch) {
		return party(p, party, name, batch.getPstlAdr_Ctry(), batch.getPstlAdr_AdrLine1(), batch.getPstlAdr_AdrLine2());
	}

	private static XmlPath party(final XmlPath p, final String party, final String name, final CountryCode country,
			final String line1, final String line2) {
		return p.set(party + ".Nm", StringUtils.left(name, 70)).set(party + ".PstlAdr.Ctry", country)
				.set(party + ".PstlAdr.AdrLine", line1).set(party + ".PstlAdr.AdrLine", line2);
	}

	/** The agent's BIC; "NOTPROVIDED" where there is none */
	private static XmlPath agent(final XmlPath p, final String agent, final String bic, final String bicName) {
		return StringUtils.isBlank(bic) ? p.set(agent + ".FinInstnId.Othr.Id", "NOTPROVIDED")
				: p.set(agent + ".FinInstnId." + bicName, bic.trim());
	}

	/** Ultimate parties, purpose and remittance information: reference and text, with choice the reference alone */
	private static void remittance(final XmlPath t, final AbstractBatchElement e, final boolean choice) {
		final String ref = StringUtils.trimToNull(e.getRmtInf_Strd_CdtrRefInf_Ref());
		t.set("RmtInf.Strd.CdtrRefInf.Tp.CdOrPrtry.Cd", null == ref ? null : "SCOR")
				.set("RmtInf.Strd.CdtrRefInf.Ref", ref)
				.set("RmtInf.Ustrd", choice && null != ref ? null : e.getRmtInf_Ustrd())
				.set("UltmtCdtr.Nm", e.getUltmtCdtr_Nm())
				.set("UltmtDbtr.Nm", e.getUltmtDbtr_Nm()).set("Purp.Cd", e.getPurp_Cd());
	}

	private static <E> Collection<List<E>> groups(final List<E> entries, final Function<E, List<?>> key) {
		return entries.stream().collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.toList())).values();
	}

	/** The amount as exported: rounded down to the digits of its currency */
	static BigDecimal amount(final AbstractBatchElement e) {
		return Objects.requireNonNullElse(e.getInstdAmtRounded(), BigDecimal.ZERO);
	}

	static BigDecimal sum(final List<? extends AbstractBatchElement> entries) {
		return entries.stream().map(SepaExporter::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private static String or(final String value, final String fallback) {
		return StringUtils.defaultIfBlank(value, fallback);
	}

	@SuppressWarnings("unchecked")
	private static byte[] marshal(final Object document) throws JAXBException {
		final Class<Object> type = (Class<Object>) document.getClass();
		final Marshaller marshaller = JAXBContext.newInstance(type).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final String namespace = type.getPackage().getAnnotation(XmlSchema.class).namespace();
		marshaller.marshal(new JAXBElement<>(new QName(namespace, "Document"), type, document), out);
		return out.toByteArray();
	}
}
