package com.zennofen.service;

import com.zennofen.dao.GenericDao;
import com.zennofen.domain.BankAccount;
import com.zennofen.domain.ImportProfile;
import com.zennofen.importer.Importer;
import com.zennofen.validation.IbanValidator;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stores the bank accounts that an importer read. An account that is not stored yet is added; one that is
 * (found by {@link #findExisting}) gets the imported properties where updates are asked for, else it stays
 * as it is. IBANs are stored without spaces in upper case; a missing IBAN comes from a Dutch giro number,
 * a missing BIC from a Dutch IBAN. Accounts that {@link #isImportable} refuses are left out.
 */
public abstract class BankAccountImporter<B extends BankAccount, P extends ImportProfile> {

	private final GenericDao<B> dao;
	private final IbanBicConverter ibanBicConverter;

	protected BankAccountImporter(final GenericDao<B> dao, final IbanBicConverter ibanBicConverter) {
		this.dao = dao;
		this.ibanBicConverter = ibanBicConverter;
	}

	/**
	 * @param importer            the importer that has read the accounts
	 * @param properties          the properties that the import profile maps: those an update copies
	 * @param update              whether stored accounts are updated (else only new ones are added)
	 * @param preventEmptyImport  whether an empty cell leaves the stored value as it is
	 * @param allowUniqueIdUpdate whether an update may change an account's unique id
	 * @param profile             the import profile the accounts were read with
	 * @param monitor             stops the import when the user cancels
	 * @return how many accounts were added or updated
	 */
	public int importBankAccounts(final Importer<B> importer, final Set<String> properties, final boolean update,
			final boolean preventEmptyImport, final boolean allowUniqueIdUpdate, final IProgressMonitor monitor,
			final P profile) throws ReflectiveOperationException {
		int imported = 0;
		for (final B account : importer.getBeans()) {
			if (monitor.isCanceled()) {
				break;
			}
			account.setIban(IbanValidator.normalize(StringUtils.trimToNull(account.getIban())));
			if (null == account.getIban()) {
				account.setIban(ibanBicConverter.getIban(account.getAccountNumber(), null));
			}
			if (StringUtils.isBlank(account.getBic())) {
				account.setBic(ibanBicConverter.getBic(account.getIban()));
			}
			if (!isImportable(account)) {
				continue;
			}
			final B existing = findExisting(account, allowUniqueIdUpdate, profile);
			if (null == existing) {
				dao.persist(account);
				imported++;
			} else if (update) {
				final Set<String> copied = new LinkedHashSet<>(properties);
				for (final String derived : new String[] { "iban", "bic" }) {
					if (null != PropertyUtils.getProperty(account, derived)) {
						copied.add(derived);
					}
				}
				if (!allowUniqueIdUpdate) {
					copied.remove("uniqueId");
				}
				for (final String property : copied) {
					final Object value = PropertyUtils.getProperty(account, property);
					if (PropertyUtils.isWriteable(existing, property)
							&& !(preventEmptyImport && (null == value || StringUtils.isBlank(value.toString())))) {
						PropertyUtils.setProperty(existing, property, value);
					}
				}
				dao.merge(existing);
				imported++;
			}
		}
		return imported;
	}

	/** Whether the account can be stored: by default with a valid IBAN */
	protected boolean isImportable(final B account) {
		return IbanValidator.isValid(account.getIban());
	}

	/**
	 * @param allowUniqueIdUpdate whether an account may be found by IBAN although the imported unique id is another
	 * @return the stored account that the imported one is, or null
	 */
	protected abstract B findExisting(B account, boolean allowUniqueIdUpdate, P profile);
}
