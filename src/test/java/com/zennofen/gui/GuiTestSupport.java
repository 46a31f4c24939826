package com.zennofen.gui;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.LicenseDao;
import com.zennofen.database.DatabaseModule;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;
import com.zennofen.gui.support.QuickSupportModule;
import com.zennofen.license.AbstractFeatureModule;
import com.zennofen.license.FeatureSwitcherModule;
import com.zennofen.license.Product;
import com.zennofen.license.update.URLFactoryModule;
import com.zennofen.modules.CustomizationModule;
import com.zennofen.service.RemoteBackupServiceProviderModule;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;

/**
 * Builds the program's injector as App does after its licence check, behind it: the feature module of an
 * unsigned licence (which never verifies) on a migrated database in a data directory.
 */
public final class GuiTestSupport {

	private GuiTestSupport() {
	}

	/** The injector, with its persistence started and the unsigned licence stored, as MainWindow expects */
	public static Injector programInjector(final Path dataDir) throws Exception {
		final DerbyDatabase db = new DerbyDatabase();
		db.setDbName(dataDir.resolve("db/current").toString());
		db.checkAndMigrateDatabase();
		final License license = new License();
		license.setName("Test BV");
		license.setProduct(Product.ULTIMATE);
		license.setSupportEndDate(LocalDate.now().plusYears(1));
		license.getFeatures().setReconciliation(true);
		final File preferences = dataDir.resolve("preferences").toFile();
		preferences.mkdirs();
		final Injector injector = Guice.createInjector(new DatabaseModule(db), new GuiModule(),
				AbstractFeatureModule.of(license), db.getJpaPersistModule(), new URLFactoryModule(),
				new CustomizationModule(), new RemoteBackupServiceProviderModule(), new QuickSupportModule(),
				new GuiPreferencesModule(preferences, GuiPreferencesManagerImpl.class), new FeatureSwitcherModule());
		injector.getInstance(Initializer.class);
		injector.getInstance(LicenseDao.class).merge(license);
		return injector;
	}
}
