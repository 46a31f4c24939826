package com.zennofen.cbi;

import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads a CBI file of direct debits (RID, header IR): record 10 (due date, amount, the creditor's and
 * debtor's domestic coordinates ABI, CAB and account, the debtor's code at the creditor, read as the
 * mandate), 16 and 17 (the creditor's and debtor's IBAN), 20 (creditor), 30 and 40 (debtor and address)
 * and 50 (references). Where the file gives no IBAN the account number is kept and ABI and CAB go to the
 * BIC field.
 */
public class CBIRIDParser extends CBIParser<DirectDebitBatch, DirectDebitInitiation> {

	public CBIRIDParser(final File file) throws FileNotFoundException {
		super(file, "IR");
	}

	@Override
	protected DirectDebitBatch newBatch(final String header) {
		final DirectDebitBatch batch = new DirectDebitBatch();
		batch.setDescription(text(header, 20, 39));
		return batch;
	}

	@Override
	protected void disposition(final DirectDebitBatch batch, final String record) {
		expect(record, 120, "E");
		final DirectDebitInitiation ddi = new DirectDebitInitiation();
		ddi.setReqdColltnDt(date(record, 23, "ddMMuu"));
		ddi.setInstdAmt(amount(record, 34, 46, 2));
		ddi.setInstdAmt_Ccy(Currency.EUR);
		ddi.setCdtrAgt_FinInstnId_BIC(text(record, 48, 57));
		ddi.setCdtrAcct_Id_IBAN(text(record, 58, 69));
		ddi.setDbtrAgt_FinInstnId_BIC(text(record, 70, 79));
		ddi.setDbtrAcct_Id_IBAN(text(record, 80, 91));
		ddi.setMndtId(text(record, 98, 113));
		ddi.initDefaults();
		batch.addDirectDebitInitiation(ddi);
		if (null == batch.getAcct_Id_IBAN()) {
			batch.setAcct_Id_IBAN(ddi.getCdtrAcct_Id_IBAN());
		}
	}

	@Override
	protected void detail(final DirectDebitInitiation ddi, final String type, final String record) {
		switch (type) {
			case "16" -> {
				ddi.setCdtrAcct_Id_IBAN(iban(record));
				ddi.setCdtrAgt_FinInstnId_BIC(null);
				ddi.getBatch().setAcct_Id_IBAN(iban(record));
			}
			case "17" -> {
				ddi.setDbtrAcct_Id_IBAN(iban(record));
				ddi.setDbtrAgt_FinInstnId_BIC(null);
			}
			case "20" -> {
				ddi.setCdtr_Nm(text(record, 11, 34));
				ddi.getBatch().setNm(ddi.getCdtr_Nm());
			}
			case "30" -> ddi.setDbtr_Nm(join(text(record, 11, 40), text(record, 41, 70)));
			case "40" -> {
				ddi.setDbtr_PstlAdr_AdrLine1(text(record, 11, 40));
				ddi.setDbtr_PstlAdr_AdrLine2(join(text(record, 41, 45), text(record, 46, 70)));
			}
			case "50" -> ddi.setRmtInf_Ustrd(join(text(record, 11, 50), text(record, 51, 90)));
			default -> {
				if (!type.matches("51|70")) {
					throw new IllegalArgumentException("unknown record " + type);
				}
			}
		}
	}
}
