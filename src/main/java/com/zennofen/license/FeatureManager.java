package com.zennofen.license;

import com.google.inject.Binding;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.spi.LinkedKeyBinding;
import com.zennofen.domain.Batch;
import com.zennofen.domain.CountryCode;
import com.zennofen.domain.Currency;
import com.zennofen.domain.Features;
import com.zennofen.domain.License;
import com.zennofen.modules.CustomizationModule;
import com.zennofen.validation.IbanValidator;

import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Set;

/**
 * What the licence allows, as the program asks it: the features of its product (see {@link Product}:
 * the Ultimate editions' advanced features, the demo editions' limits) and its {@link Features}. Bound
 * by the licence's {@link AbstractFeatureModule}; the setters narrow it for a run (e.g. as a client of a
 * server).
 */
public class FeatureManager {

	/** The demo editions' limits */
	public static final int DEMO_BATCH_LIMIT = 25;
	public static final int DEMO_EXPORT_LIMIT = 5;
	public static final int DEMO_OWN_BANK_ACCOUNT_LIMIT = 1;
	public static final int DEMO_DIRECT_DEBIT_CONTRACT_LIMIT = 1;

	private static final Set<String> CATEGORY_PURPOSES = Set.of("BONU", "CASH", "CCRD", "CORT", "DCRD", "DIVI",
			"EPAY", "FCOL", "GOVT", "HEDG", "ICCP", "IDCP", "INTC", "INTE", "LOAN", "PENS", "SALA", "SECU", "SSBE",
			"SUPP", "TAXS", "TRAD", "TREA", "VATX", "WHLD");

	private final License license;

	private final Product product;

	private final Features features;

	@Inject
	private Injector injector;

	private boolean backupAllowed = true;

	private boolean licenseRemovalAllowed = true;

	private boolean alwaysEnableBatchRemove;

	public FeatureManager(final License license) {
		this.license = license;
		this.product = license.getProduct();
		this.features = license.getFeatures();
	}

	public Product getProduct() {
		return product;
	}

	public String getProductName() {
		return product.getProductName();
	}

	/** Whether the support (and with it the updates and online services) has ended */
	public boolean licenseExpired() {
		final LocalDate end = license.getSupportEndDate();
		return null == end || end.isBefore(LocalDate.now());
	}

	public boolean canImportClieop() {
		return product.isUltimate();
	}

	public boolean canImportDTA() {
		return product.isUltimate();
	}

	public boolean canImportDTACH() {
		return product.isUltimate();
	}

	public boolean canImportCBI() {
		return product.isUltimate();
	}

	public boolean canImportCiri() {
		return product.isUltimate();
	}

	public boolean canImportBtl91() {
		return product.isUltimate();
	}

	public boolean canImportAndExportOwnBankAccounts() {
		return product.isUltimate();
	}

	/** Scheduled tasks (see {@link FeatureSwitcher}) */
	public boolean hasScheduledTasks() {
		return product.isUltimate();
	}

	/** Peer bank accounts keep a unique id of their own, by which imports find them */
	public boolean isUniqueId() {
		return product.isUltimate();
	}

	/** A hash of an exported file may be appended to it */
	public boolean isAppendHash() {
		return product.isUltimate();
	}

	/** The encoding of a file's hash can be chosen per own bank account */
	public boolean isHashEncoding() {
		return product.isUltimate();
	}

	public boolean canReconcile() {
		return features.isReconciliation();
	}

	public boolean isMultiCurrency() {
		return features.isMultiCurrency();
	}

	/** Credit transfers (outside SEPA) to an account number without IBAN */
	public boolean isAllowBankAccountOnly() {
		return features.isMultiCurrency();
	}

	public Set<Currency> getAllowedCurrencies() {
		return features.isMultiCurrency() ? EnumSet.allOf(Currency.class) : EnumSet.of(Currency.EUR);
	}

	/** The countries that creditors' banks may be in: every country of the SEPA schemes */
	public Set<CountryCode> getAllowedCountryCodes() {
		return EnumSet.allOf(CountryCode.class);
	}

	/** The category purpose codes (ISO 20022 ExternalCategoryPurpose1Code) a credit transfer may have */
	public Set<String> getAllowedCategoryPurposeCodes() {
		return product.isUltimate() ? CATEGORY_PURPOSES : Set.of("SALA", "SUPP");
	}

	/** The direct debit schemes (local instruments) a mandate may be for */
	public Set<String> getAllowedMandateTypes() {
		return product.isUltimate() ? Set.of("CORE", "COR1", "B2B") : Set.of("CORE", "COR1");
	}

	/** The most transactions in one batch */
	public int getBatchLimit() {
		return product.isDemo() ? DEMO_BATCH_LIMIT : Integer.MAX_VALUE;
	}

	public boolean isBatchLimitReached(final Batch<?, ?> batch) {
		return null != batch && batch.getEntries().size() >= getBatchLimit();
	}

	/** The most transactions that one export may hold */
	public int getExportLimit() {
		return product.isDemo() ? DEMO_EXPORT_LIMIT : Integer.MAX_VALUE;
	}

	public int getOwnBankAccountLimit() {
		return product.isDemo() ? DEMO_OWN_BANK_ACCOUNT_LIMIT : Integer.MAX_VALUE;
	}

	public int getDirectDebitContractLimit() {
		return product.isDemo() ? DEMO_DIRECT_DEBIT_CONTRACT_LIMIT : Integer.MAX_VALUE;
	}

	/**
	 * The validator class to use for the given one: the class that the injector binds it to (a plug-in's
	 * module may, see {@link CustomizationModule}), else the class itself.
	 */
	@SuppressWarnings("unchecked")
	public <T> Class<T> overrideValidator(final Class<? extends T> validator) {
		final Binding<?> binding = injector.getExistingBinding(Key.get(validator));
		return (Class<T>) (binding instanceof LinkedKeyBinding<?> linked
				? linked.getLinkedKey().getTypeLiteral().getRawType() : validator);
	}

	/** The validator of a credit transfer's creditor IBAN, as the injector binds it */
	public IbanValidator getCreditTransferCdtrIbanValidator() {
		return injector.getInstance(IbanValidator.class);
	}

	public boolean isBackupAllowed() {
		return backupAllowed;
	}

	public void setBackupAllowed(final boolean backupAllowed) {
		this.backupAllowed = backupAllowed;
	}

	/** Whether to remind the user of backups: not in the demo editions */
	public boolean shouldRemindBackup() {
		return backupAllowed && !product.isDemo();
	}

	public boolean isLicenseRemovalAllowed() {
		return licenseRemovalAllowed;
	}

	public void setLicenseRemovalAllowed(final boolean licenseRemovalAllowed) {
		this.licenseRemovalAllowed = licenseRemovalAllowed;
	}

	public boolean isAlwaysEnableBatchRemove() {
		return alwaysEnableBatchRemove;
	}

	public void setAlwaysEnableBatchRemove(final boolean alwaysEnableBatchRemove) {
		this.alwaysEnableBatchRemove = alwaysEnableBatchRemove;
	}
}
