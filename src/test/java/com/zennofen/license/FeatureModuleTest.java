/*
 * Checks which features, limits and product name each feature module gives the FeatureManager for
 * a licence that has not been signed. Each test builds a fresh injector from the licence's module
 * together with the FeatureSwitcherModule. A change made to the licence afterwards is checked
 * through a new injector, and the features of the ULTIMATE, ULTIMATE_DEMO and blank-licence cases
 * are compared.
 */
package com.zennofen.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.License;

import java.time.LocalDate;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Each product's feature module, given an unsigned licence behind the licence check */
class FeatureModuleTest {

	/**
	 * A new injector on each call, so the manager reflects the licence as it stands when the
	 * injector is built.
	 */
	private static Injector injector(License license) {
		return Guice.createInjector(AbstractFeatureModule.of(license), new FeatureSwitcherModule());
	}

	@Test
	void ultimateHasEveryFeatureWithoutLimitsAndTheLicencesFeatures() {
		License license = LicenseManagerTest.licence(Product.ULTIMATE, "U1");
		Injector injector = injector(license);
		FeatureManager fm = injector.getInstance(FeatureManager.class);
		assertTrue(fm.canImportClieop() && fm.canImportDTA() && fm.canImportDTACH() && fm.canImportCBI()
				&& fm.canImportCiri() && fm.canImportBtl91() && fm.isUniqueId() && fm.isAppendHash());
		assertTrue(fm.canReconcile() && fm.isMultiCurrency() && fm.isAllowBankAccountOnly());
		assertEquals(Set.of(Currency.values()), fm.getAllowedCurrencies());
		// Integer.MAX_VALUE stands for no limit.
		assertEquals(Integer.MAX_VALUE, fm.getBatchLimit());
		assertEquals(Integer.MAX_VALUE, fm.getExportLimit());
		assertTrue(fm.getAllowedMandateTypes().contains("B2B"));
		assertTrue(fm.shouldRemindBackup());
		assertFalse(fm.licenseExpired());
		assertEquals("ZENNOFEN Ultimate", fm.getProductName());
		assertTrue(injector.getInstance(FeatureSwitcher.class).hasScheduledTasks());
		// Asking the same injector twice returns the same manager instance.
		assertTrue(fm == injector.getInstance(FeatureManager.class), "one feature manager per injector");

		fm.setBackupAllowed(false);
		// Turning backup off also stops the reminder.
		assertFalse(fm.isBackupAllowed() || fm.shouldRemindBackup());

		// An expired support date and features turned off in the licence take effect only in a new
		// injector, and without multi-currency the allowed currencies shrink to EUR.
		license.setSupportEndDate(LocalDate.now().minusDays(1));
		license.getFeatures().setReconciliation(false);
		license.getFeatures().setMultiCurrency(false);
		fm = injector(license).getInstance(FeatureManager.class);
		assertTrue(fm.licenseExpired());
		assertFalse(fm.canReconcile() || fm.isMultiCurrency());
		assertEquals(Set.of(Currency.EUR), fm.getAllowedCurrencies());
	}

	@Test
	void ultimateDemoHasTheFeaturesWithTheDemoLimits() {
		FeatureManager fm = injector(LicenseManagerTest.licence(Product.ULTIMATE_DEMO, "D1"))
				.getInstance(FeatureManager.class);
		assertTrue(fm.canImportClieop() && fm.canReconcile());
		assertEquals(FeatureManager.DEMO_EXPORT_LIMIT, fm.getExportLimit());
		assertEquals(FeatureManager.DEMO_OWN_BANK_ACCOUNT_LIMIT, fm.getOwnBankAccountLimit());
		assertEquals(FeatureManager.DEMO_DIRECT_DEBIT_CONTRACT_LIMIT, fm.getDirectDebitContractLimit());
		assertFalse(fm.shouldRemindBackup());
		DirectDebitBatch batch = new DirectDebitBatch();
		// Fills the batch to one entry below the limit, so with a limit of n there are n-1 entries
		// and the limit is not yet reached; the one entry added next reaches it.
		for (int i = 1; i < fm.getBatchLimit(); i++) {
			batch.getEntries().add(new DirectDebitInitiation());
		}
		assertFalse(fm.isBatchLimitReached(batch));
		batch.getEntries().add(new DirectDebitInitiation());
		assertTrue(fm.isBatchLimitReached(batch));
	}

	@Test
	void demoHasNoneOfTheFeatures() {
		Injector injector = injector(new License());
		FeatureManager fm = injector.getInstance(FeatureManager.class);
		assertEquals(Product.DEMO, fm.getProduct());
		assertFalse(fm.canImportClieop() || fm.canImportDTA() || fm.canImportDTACH() || fm.canImportCBI()
				|| fm.canImportCiri() || fm.canImportBtl91() || fm.canImportAndExportOwnBankAccounts()
				|| fm.canReconcile() || fm.isMultiCurrency() || fm.isUniqueId() || fm.isAppendHash());
		assertFalse(injector.getInstance(FeatureSwitcher.class).hasScheduledTasks());
		assertFalse(fm.getAllowedMandateTypes().contains("B2B"));
		assertEquals(FeatureManager.DEMO_BATCH_LIMIT, fm.getBatchLimit());
		assertTrue(fm.licenseExpired());
	}
}
