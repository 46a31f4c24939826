package com.zennofen.sepa;

import com.zennofen.domain.BankStatementEntry;
import com.zennofen.domain.BankStatementEntryType;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a bank to customer statement (camt.053) into bank statement entries: one per transaction of an
 * entry (TxDtls), or one for the entry where it has no transaction details. Only booked entries are read.
 * A statement whose booked entries do not take its opening balance to its closing balance is damaged.
 *
 * @param <D> the JAXB document of the version
 */
public abstract class Camt053Reader<D> extends Iso20022Reader<D> {

	protected Camt053Reader(final Class<D> documentClass) {
		super(documentClass);
	}

	/** Reads a statement of this version; another version or no XML is an error */
	public JAXBElement<D> fromInputStream(final InputStream in) throws JAXBException {
		return read(in);
	}

	/** The entries of the statements of the document */
	public List<BankStatementEntry> getBankStatementEntries(final D document) throws IOException {
		final List<BankStatementEntry> entries = new ArrayList<>();
		for (final Object stmt : all(document, "BkToCstmrStmt.Stmt")) {
			BigDecimal booked = BigDecimal.ZERO;
			for (final Object ntry : all(stmt, "Ntry")) {
				if (!"BOOK".equals(str(ntry, "Sts.Cd|Sts"))) {
					continue;
				}
				final List<Object> txs = all(ntry, "NtryDtls.TxDtls");
				if (txs.isEmpty()) {
					entries.add(entry(stmt, ntry, null, true));
				}
				for (final Object tx : txs) {
					entries.add(entry(stmt, ntry, tx, txs.size() == 1));
				}
				booked = booked.add(signed(ntry));
			}
			final BigDecimal opening = balance(stmt, "OPBD", "PRCD");
			final BigDecimal closing = balance(stmt, "CLBD");
			if (null != opening && null != closing && opening.add(booked).compareTo(closing) != 0) {
				throw new IOException("The entries of statement " + str(stmt, "Id") + " do not add up to its closing balance");
			}
		}
		return entries;
	}

	/**
	 * @param tx     the transaction details, or null for the whole entry
	 * @param single whether the entry books only this transaction (and so its amount)
	 */
	private static BankStatementEntry entry(final Object stmt, final Object ntry, final Object tx, final boolean single) {
		final BankStatementEntry e = new BankStatementEntry();
		e.setStmtId(str(stmt, "Id"));
		e.setOwnIban(str(stmt, "Acct.Id.IBAN|Acct.Id.Othr.Id"));
		e.setBookgDt(date(ntry, "BookgDt"));
		e.setValDt(date(ntry, "ValDt"));
		Object amt = get(tx, "Amt|AmtDtls.TxAmt.Amt|AmtDtls.InstdAmt.Amt");
		if (null == amt && single) {
			amt = get(ntry, "Amt");
		}
		e.setAmt(amount(amt, "Value"));
		e.setAmt_Ccy(str(amt, "Ccy"));
		e.setCdtDbtInd(StringUtils.defaultIfEmpty(str(tx, "CdtDbtInd"), str(ntry, "CdtDbtInd")));
		e.setRvslInd(Boolean.TRUE.equals(get(ntry, "RvslInd")));
		final String family = str(ntry, "BkTxCd.Domn.Fmly.Cd");
		e.setType("ICDT".equals(family) || "RCDT".equals(family) ? BankStatementEntryType.SCT
				: "IDDT".equals(family) || "RDDT".equals(family) ? BankStatementEntryType.SDD : BankStatementEntryType.OTHER);
		e.setBkTxCd(null != family ? String.join("-", str(ntry, "BkTxCd.Domn.Cd"), family, str(ntry, "BkTxCd.Domn.Fmly.SubFmlyCd"))
				: str(ntry, "BkTxCd.Prtry.Cd"));
		e.setAcctSvcrRef(StringUtils.defaultIfEmpty(str(tx, "Refs.AcctSvcrRef"), str(ntry, "AcctSvcrRef")));
		e.setMsgId(StringUtils.defaultIfEmpty(str(tx, "Refs.MsgId"), str(ntry, "NtryDtls.Btch.MsgId")));
		e.setPmtInfId(StringUtils.defaultIfEmpty(str(tx, "Refs.PmtInfId"), str(ntry, "NtryDtls.Btch.PmtInfId")));
		e.setEndToEndId(str(tx, "Refs.EndToEndId"));
		e.setMndtId(str(tx, "Refs.MndtId"));
		e.setRtrInf_Rsn_Cd(str(tx, "RtrInf.Rsn.Cd|RtrInf.Rsn.Prtry"));
		final String party = "CRDT".equals(e.getCdtDbtInd()) != (e.isRvslInd() || null != e.getRtrInf_Rsn_Cd()) ? "Dbtr" : "Cdtr";
		e.setRltdPty_Nm(str(tx, "RltdPties." + party + ".Pty.Nm|RltdPties." + party + ".Nm"));
		e.setRltdPtyAcct_Id_IBAN(str(tx, "RltdPties." + party + "Acct.Id.IBAN"));
		e.setRltdAgt_FinInstnId_BIC(str(tx, "RltdAgts." + party + "Agt.FinInstnId.BIC|RltdAgts." + party + "Agt.FinInstnId.BICFI"));
		e.setRmtInf_Ustrd(StringUtils.left(str(tx, "RmtInf.Ustrd"), 500));
		e.setAddtlNtryInf(StringUtils.left(str(ntry, "AddtlNtryInf"), 500));
		return e;
	}

	/** The amount of the entry, negative for a debit */
	private static BigDecimal signed(final Object ntryOrBal) {
		final BigDecimal amount = amount(ntryOrBal, "Amt");
		return "DBIT".equals(str(ntryOrBal, "CdtDbtInd")) ? amount.negate() : amount;
	}

	/** The balance of the first of the types that the statement has; null where it has none */
	private static BigDecimal balance(final Object stmt, final String... types) {
		for (final String code : types) {
			for (final Object bal : all(stmt, "Bal")) {
				if (code.equals(str(bal, "Tp.CdOrPrtry.Cd"))) {
					return signed(bal);
				}
			}
		}
		return null;
	}
}
