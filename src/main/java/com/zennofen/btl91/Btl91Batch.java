package com.zennofen.btl91;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.importer.BatchImporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The orders of a BTL91 file, read by {@link Btl91Parser}, as a credit transfer batch of the principal:
 * orders in a currency that is not allowed are left out, and {@link #getContainsUnsupportedCurr()} says so.
 */
public class Btl91Batch implements BatchImporter<CreditTransferBatch, CreditTransferInitiation> {

	/** An order: the currency of its payment, the currency of the principal's account, the payment */
	public record Order(String currency, String accountCurrency, CreditTransferInitiation payment) {
	}

	private final List<Order> orders = new ArrayList<>();
	private final String[] principal = new String[3];
	private Set<Currency> allowedCurrencies = EnumSet.of(Currency.EUR);
	private boolean containsUnsupportedCurr;
	private CreditTransferBatch batch;

	List<Order> getOrders() {
		return orders;
	}

	void setPrincipal(final String name, final String address, final String city) {
		principal[0] = name;
		principal[1] = address;
		principal[2] = city;
	}

	public void setAllowedCurrencies(final Set<Currency> allowedCurrencies) {
		this.allowedCurrencies = allowedCurrencies;
	}

	/** Whether orders in currencies that are not allowed were left out */
	public boolean getContainsUnsupportedCurr() {
		return containsUnsupportedCurr;
	}

	@Override
	public void parse() {
		batch = new CreditTransferBatch();
		batch.setNm(principal[0]);
		batch.setPstlAdr_AdrLine1(principal[1]);
		batch.setPstlAdr_AdrLine2(principal[2]);
		containsUnsupportedCurr = false;
		for (final Order order : orders) {
			final Currency currency = currency(order.currency());
			if (null == currency || !allowedCurrencies.contains(currency)) {
				containsUnsupportedCurr = true;
				continue;
			}
			final CreditTransferInitiation cti = order.payment();
			cti.setInstdAmt_Ccy(currency);
			cti.setDbtr_Nm(principal[0]);
			cti.initDefaults();
			if (batch.getEntries().isEmpty()) {
				batch.setAcct_Id_IBAN(cti.getDbtrAcct_Id_IBAN());
				batch.setAgt_FinInstnId_BIC(cti.getDbtrAgt_FinInstnId_BIC());
				batch.setAcct_Ccy(currency(order.accountCurrency()));
			}
			batch.addCreditTransferInitiation(cti);
		}
	}

	private static Currency currency(final String code) {
		return Arrays.stream(Currency.values()).filter(c -> c.name().equals(code)).findFirst().orElse(null);
	}

	@Override
	public Collection<CreditTransferInitiation> getBeans() {
		return batch.getEntries();
	}

	@Override
	public CreditTransferBatch getBatch() {
		return batch;
	}
}
