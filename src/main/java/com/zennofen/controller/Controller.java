/*
 * Hands the GUI its DAOs, services, database, entity manager, error handler and feature manager by
 * asking the Guice injector on every call instead of keeping them in fields. Guice scopes and
 * bindings therefore decide whether a getter returns a shared or a new object. The injector is the
 * only state, set once at construction.
 */
package com.zennofen.controller;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.CreditTransferBatchDao;
import com.zennofen.dao.CreditTransferInitiationDao;
import com.zennofen.dao.CreditTransferInitiationImportProfileDao;
import com.zennofen.dao.DirectDebitBatchDao;
import com.zennofen.dao.DirectDebitContractDao;
import com.zennofen.dao.DirectDebitInitiationDao;
import com.zennofen.dao.DirectDebitInitiationImportProfileDao;
import com.zennofen.dao.DirectDebitMandateDao;
import com.zennofen.dao.DirectDebitMandateImportProfileDao;
import com.zennofen.dao.GenericDao;
import com.zennofen.dao.ImportProfileDao;
import com.zennofen.dao.LicenseDao;
import com.zennofen.dao.OwnBankAccountDao;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.dao.PeerBankAccountGroupDao;
import com.zennofen.dao.PeerBankAccountGroupMembershipDao;
import com.zennofen.dao.PeerBankAccountImportProfileDao;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.license.FeatureManager;
import com.zennofen.service.CreditTransferBatchService;
import com.zennofen.service.DirectDebitBatchService;
import com.zennofen.service.PeerBankAccountService;
import com.zennofen.service.SepaMandateService;
import com.zennofen.service.SettingsService;
import com.zennofen.ui.ErrorMessageHandler;

import jakarta.persistence.EntityManager;

/**
 * The GUI's access to the program, all through the injector: the DAOs, services, database, entity manager,
 * error handler and feature manager.
 */
public class Controller {

	/** System property that makes the GUI ask for file paths in a plain input dialog (GUI tests) */
	public static final String TEST_MODE = "com.zennofen.testmode";

	/**
	 * This is the only field, and it is never reassigned, so every getter resolves against the
	 * same bindings.
	 */
	private final Injector injector;

	@Inject
	public Controller(final Injector injector) {
		this.injector = injector;
	}

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true" in any
	 * letter case. An unset property gives false.
	 */
	public static boolean isInTestMode() {
		return Boolean.getBoolean(TEST_MODE);
	}

	public Injector getInjector() {
		return injector;
	}

	/**
	 * Every typed getter delegates here. Guice throws a ConfigurationException or
	 * ProvisionException when it cannot build the type, and that exception reaches the caller
	 * unchanged.
	 */
	private <T> T get(final Class<T> type) {
		return injector.getInstance(type);
	}

	public ErrorMessageHandler getErrorMessageHandler() {
		return get(ErrorMessageHandler.class);
	}

	public FeatureManager getFeatureManager() {
		return get(FeatureManager.class);
	}

	public DerbyDatabase getDatabase() {
		return get(DerbyDatabase.class);
	}

	/**
	 * The manager is looked up at the moment of the call. A caller that keeps it holds that
	 * instance, whereas the provider below defers each lookup to get().
	 */
	public EntityManager getEntityManager() {
		return get(EntityManager.class);
	}

	public ApplicationSettingsDao getApplicationSettingsDao() {
		return get(ApplicationSettingsDao.class);
	}

	public CreditTransferBatchDao getCreditTransferBatchDao() {
		return get(CreditTransferBatchDao.class);
	}

	public CreditTransferInitiationDao getCreditTransferInitiationDao() {
		return get(CreditTransferInitiationDao.class);
	}

	public CreditTransferInitiationImportProfileDao getCreditTransferInitiationImportProfileDao() {
		return get(CreditTransferInitiationImportProfileDao.class);
	}

	public DirectDebitBatchDao getDirectDebitBatchDao() {
		return get(DirectDebitBatchDao.class);
	}

	public DirectDebitContractDao getDirectDebitContractDao() {
		return get(DirectDebitContractDao.class);
	}

	public DirectDebitInitiationDao getDirectDebitInitiationDao() {
		return get(DirectDebitInitiationDao.class);
	}

	public DirectDebitInitiationImportProfileDao getDirectDebitInitiationImportProfileDao() {
		return get(DirectDebitInitiationImportProfileDao.class);
	}

	public DirectDebitMandateDao getDirectDebitMandateDao() {
		return get(DirectDebitMandateDao.class);
	}

	public DirectDebitMandateImportProfileDao getDirectDebitMandateImportProfileDao() {
		return get(DirectDebitMandateImportProfileDao.class);
	}

	public ImportProfileDao getImportProfileDao() {
		return get(ImportProfileDao.class);
	}

	public LicenseDao getLicenseDao() {
		return get(LicenseDao.class);
	}

	public OwnBankAccountDao getOwnBankAccountDao() {
		return get(OwnBankAccountDao.class);
	}

	public PeerBankAccountDao getPeerBankAccountDao() {
		return get(PeerBankAccountDao.class);
	}

	public PeerBankAccountGroupDao getPeerBankAccountGroupDao() {
		return get(PeerBankAccountGroupDao.class);
	}

	public PeerBankAccountGroupMembershipDao getPeerBankAccountGroupMembershipDao() {
		return get(PeerBankAccountGroupMembershipDao.class);
	}

	public PeerBankAccountImportProfileDao getPeerBankAccountImportProfileDao() {
		return get(PeerBankAccountImportProfileDao.class);
	}

	public CreditTransferBatchService getCreditTransferBatchService() {
		return get(CreditTransferBatchService.class);
	}

	public DirectDebitBatchService getDirectDebitBatchService() {
		return get(DirectDebitBatchService.class);
	}

	public PeerBankAccountService getPeerBankAccountService() {
		return get(PeerBankAccountService.class);
	}

	public SepaMandateService getSepaMandateService() {
		return get(SepaMandateService.class);
	}

	public SettingsService getSettingsService() {
		return get(SettingsService.class);
	}

	/**
	 * This is the same lazy lookup that GenericDao uses internally, for code that must fetch the
	 * current manager each time it works.
	 */
	public Provider<EntityManager> getEntityManagerProvider() {
		return injector.getProvider(EntityManager.class);
	}

	/** A DAO for any model object */
	public GenericDao<AbstractModelObject> getGenericDao() {
		// The anonymous TypeLiteral subclass keeps the full generic type, which a Class key would
		// lose. Guice then calls GenericDao's TypeLiteral constructor, so the DAO's entity class
		// becomes AbstractModelObject.
		return injector.getInstance(Key.get(new TypeLiteral<GenericDao<AbstractModelObject>>() {
		}));
	}
}
