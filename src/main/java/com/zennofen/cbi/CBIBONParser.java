package com.zennofen.cbi;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads a CBI file of credit transfers (bonifici, header PC): record 10 (dates, amount, the domestic
 * coordinates ABI, CAB and account of both parties), 16 and 17 (the ordering party's and beneficiary's
 * IBAN), 20 (ordering party), 30 and 40 (beneficiary and address) and 50 (purpose). Where the file gives
 * no IBAN the account number is kept and ABI and CAB go to the BIC field.
 */
public class CBIBONParser extends CBIParser<CreditTransferBatch, CreditTransferInitiation> {

	public CBIBONParser(final File file) throws FileNotFoundException {
		super(file, "PC");
	}

	@Override
	protected CreditTransferBatch newBatch(final String header) {
		final CreditTransferBatch batch = new CreditTransferBatch();
		batch.setDescription(text(header, 20, 39));
		batch.setAcct_Ccy(Currency.EUR);
		return batch;
	}

	@Override
	protected void disposition(final CreditTransferBatch batch, final String record) {
		// The disposition record must carry E at position 120 before any field is read.
		expect(record, 120, "E");
		final CreditTransferInitiation cti = new CreditTransferInitiation();
		// Date in positions 17 on, pattern ddMMuu, so only two-digit years; uu reads them as 2000
		// to 2099.
		cti.setReqdExctnDt(date(record, 17, "ddMMuu"));
		cti.setInstdAmt(amount(record, 34, 46, 2));
		cti.setInstdAmt_Ccy(Currency.EUR);
		cti.setDbtrAgt_FinInstnId_BIC(text(record, 48, 57));
		// The domestic account number goes into the IBAN field until a record 16 replaces it.
		cti.setDbtrAcct_Id_IBAN(text(record, 58, 69));
		cti.setCdtrAgt_FinInstnId_BIC(text(record, 70, 79));
		cti.setCdtrAcct_Id_Othr_Id(text(record, 80, 91));
		cti.initDefaults();
		batch.addCreditTransferInitiation(cti);
		// The batch account comes from the first disposition only; later ones do not change it.
		if (null == batch.getAcct_Id_IBAN()) {
			batch.setAcct_Id_IBAN(cti.getDbtrAcct_Id_IBAN());
		}
	}

	@Override
	protected void detail(final CreditTransferInitiation cti, final String type, final String record) {
		switch (type) {
			case "16" -> {
				// Record 16 replaces the domestic account by its IBAN and clears the BIC field,
				// which held the ABI. It also sets the batch account, so the last record 16 of the
				// file wins.
				cti.setDbtrAcct_Id_IBAN(iban(record));
				cti.setDbtrAgt_FinInstnId_BIC(null);
				cti.getBatch().setAcct_Id_IBAN(iban(record));
			}
			case "17" -> {
				// Record 17 replaces account number and ABI and CAB by the beneficiary's IBAN.
				cti.setCdtrAcct_Id_IBAN(iban(record));
				cti.setCdtrAcct_Id_Othr_Id(null);
				cti.setCdtrAgt_FinInstnId_BIC(null);
			}
			case "20" -> {
				cti.setDbtr_Nm(text(record, 11, 34));
				// The batch name follows the last ordering party read.
				cti.getBatch().setNm(cti.getDbtr_Nm());
			}
			case "30" -> cti.setCdtr_Nm(join(text(record, 11, 40), text(record, 41, 70), text(record, 71, 100)));
			case "40" -> {
				cti.setCdtr_PstlAdr_AdrLine1(text(record, 11, 40));
				cti.setCdtr_PstlAdr_AdrLine2(join(text(record, 41, 45), text(record, 46, 70)));
				cti.setCdtrAgt_FinInstnId_Nm(text(record, 71, 120));
			}
			case "50" -> cti.setRmtInf_Ustrd(join(text(record, 11, 55), text(record, 56, 100)));
			default -> {
				// Records 60 and 70 are accepted and ignored; any other type fails the whole file.
				if (!type.matches("60|70")) {
					throw new IllegalArgumentException("unknown record " + type);
				}
			}
		}
	}
}
