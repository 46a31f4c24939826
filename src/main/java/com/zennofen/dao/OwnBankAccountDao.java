package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.OwnBankAccount;
import com.zennofen.domain.OwnBankAccount_;

import jakarta.persistence.metamodel.SingularAttribute;

import java.util.List;

/**
 * Data access for the own bank accounts.
 */
public class OwnBankAccountDao extends GenericDao<OwnBankAccount> {

	@Inject
	public OwnBankAccountDao() {
		super(OwnBankAccount.class);
	}

	/** @return the own bank account with this IBAN, as given or without spaces in upper case, or null when there is none */
	public OwnBankAccount getByIban(final String iban) {
		final List<OwnBankAccount> found = findByIban(this, OwnBankAccount_.iban, iban);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The accounts whose IBAN is the given one, or else the given one without spaces in upper case */
	static <T> List<T> findByIban(final GenericDao<T> dao, final SingularAttribute<? super T, String> attribute,
			final String iban) {
		if (null == iban || iban.isBlank()) {
			return List.of();
		}
		final List<T> found = dao.findByProperty(attribute, iban);
		final String normalized = iban.replaceAll("\\s", "").toUpperCase();
		return found.isEmpty() && !normalized.equals(iban) ? dao.findByProperty(attribute, normalized) : found;
	}
}
