/*
 * Builds one credit transfer per payment from the data records, which CiriParser hands over one by
 * one between the header and the trailer. A record of subdivision 01 starts a new payment, and
 * every other subdivision fills the payment last started. The batch takes its account from the
 * first payment and its name and address from the first ordering customer record. The trailer then
 * checks the record count, payment count and amount total against what was read.
 */
package com.zennofen.ciri;

import com.zennofen.domain.CountryCode;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.validation.IbanValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a Belgian foreign payment orders file (CIRI-VME, bank standard "Foreign payment orders",
 * application code 51, lay-out 128): per payment the data records 1 with the subdivisions 01 (date,
 * reference, currency, amount, debit account), 02 (ordering customer), 04 and 05 (beneficiary's bank), 06
 * and 07 (beneficiary, account, communication), 08 (communication) and 10 (charges), and the trailer,
 * whose counts and total are checked. An account that is no IBAN is kept as the file has it.
 */
public class CiriVME128Parser extends CiriParser<CreditTransferBatch> {

	public CiriVME128Parser(final File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	protected CreditTransferBatch header(final String record) {
		// The application code at 23-24 must be 51. The header adds no data to the batch.
		expect(record, 23, "51");
		return new CreditTransferBatch();
	}

	@Override
	protected void data(final CreditTransferBatch batch, final String record) {
		expect(record, 1, "1");
		final List<CreditTransferInitiation> entries = batch.getEntries();
		// Characters 6 and 7 hold the subdivision.
		final String subdivision = record.substring(5, 7);
		if ("01".equals(subdivision)) {
			// A new payment must carry the next number; for example, after two payments it must
			// carry 3.
			sequence(record, entries.size() + 1);
			final CreditTransferInitiation cti = new CreditTransferInitiation();
			cti.setReqdExctnDt(date(record, 8, "ddMMuu"));
			cti.setEndToEndId(text(record, 14, 29));
			// A currency code that is not a Currency constant makes valueOf throw
			// IllegalArgumentException.
			cti.setInstdAmt_Ccy(Currency.valueOf(text(record, 30, 32)));
			cti.setInstdAmt(amount(record, 35, 49, 2));
			cti.setDbtrAcct_Id_IBAN(text(record, 60, 71));
			cti.initDefaults();
			batch.addCreditTransferInitiation(cti);
			// Only the first payment sets the batch's account.
			if (null == batch.getAcct_Id_IBAN()) {
				batch.setAcct_Id_IBAN(cti.getDbtrAcct_Id_IBAN());
			}
			return;
		}
		// Subdivisions other than 01 belong to the payment last started, so they carry its number.
		sequence(record, entries.size());
		final CreditTransferInitiation cti = entries.get(entries.size() - 1);
		switch (subdivision) {
			case "02" -> {
				cti.setDbtr_Nm(text(record, 8, 42));
				// Only the first ordering customer names the batch and gives its address.
				if (null == batch.getNm()) {
					batch.setNm(cti.getDbtr_Nm());
					batch.setPstlAdr_AdrLine1(text(record, 43, 77));
					batch.setPstlAdr_AdrLine2(text(record, 78, 112));
				}
			}
			case "04" -> {
				// The flag at character 123 tells whether 88-122 holds a BIC or a bank name.
				if (record.charAt(122) == '1') {
					cti.setCdtrAgt_FinInstnId_BIC(text(record, 88, 122));
				} else {
					cti.setCdtrAgt_FinInstnId_Nm(text(record, 88, 122));
				}
			}
			case "05" -> {
				cti.setCdtrAgt_FinInstnId_PstlAdr_AdrLine1(text(record, 8, 42));
				cti.setCdtrAgt_FinInstnId_PstlAdr_AdrLine2(join(text(record, 43, 77), text(record, 78, 112)));
			}
			case "06" -> {
				final String account = text(record, 8, 41);
				if (IbanValidator.isValid(account)) {
					cti.setCdtrAcct_Id_IBAN(account);
				} else {
					cti.setCdtrAcct_Id_Othr_Id(account);
				}
				cti.setCdtr_Nm(text(record, 42, 76));
				cti.setCdtr_PstlAdr_AdrLine1(text(record, 77, 111));
				cti.setCdtrAgt_FinInstnId_PstlAdr_Ctry(Arrays.stream(CountryCode.values())
						.filter(c -> c.name().equals(text(record, 113, 114))).findFirst().orElse(null));
			}
			case "07" -> {
				cti.setCdtr_PstlAdr_AdrLine2(join(text(record, 8, 42), text(record, 43, 77)));
				cti.setRmtInf_Ustrd(text(record, 88, 122));
			}
			// Appends to the communication set by subdivision 07.
			case "08" -> cti.setRmtInf_Ustrd(join(cti.getRmtInf_Ustrd(), text(record, 8, 112)));
			// OUR gives DEBT and BEN gives CRED; any other code, blanks included, gives SHAR.
			case "10" -> cti.setChrgBr(switch (record.substring(45, 48)) {
				case "OUR" -> "DEBT";
				case "BEN" -> "CRED";
				default -> "SHAR";
			});
			default -> {
				// Subdivisions 03 and 09 are accepted but not read.
				if (!subdivision.matches("03|09")) {
					throw new IllegalArgumentException("unknown subdivision " + subdivision);
				}
			}
		}
	}

	@Override
	protected void trailer(final CreditTransferBatch batch, final String record, final int records) {
		// Counts the records without the header and trailer, so 12 records give 10. The amount
		// total is in cents: 12.34 plus 5.00 must appear as 1734.
		total(record, 2, 7, records - 2);
		total(record, 8, 13, batch.getEntries().size());
		total(record, 14, 28, batch.getEntries().stream().map(CreditTransferInitiation::getInstdAmt)
				.reduce(BigDecimal.ZERO, BigDecimal::add).movePointRight(2).longValue());
	}
}
