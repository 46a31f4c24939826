package com.zennofen.service;

import com.google.inject.Inject;
import com.google.inject.persist.Transactional;
import com.zennofen.dao.PeerBankAccountDao;
import com.zennofen.domain.PeerBankAccount;

import org.apache.commons.lang3.StringUtils;

/**
 * Brings the address book into the form the program looks accounts up by: IBANs and BICs without
 * spaces in upper case, names and addresses without leading or trailing blanks. Run at the start after
 * an update asked for it.
 */
public class AddressBookNormalizationService {

	@Inject
	private PeerBankAccountDao peerBankAccountDao;

	@Transactional
	public void run() {
		for (final PeerBankAccount account : peerBankAccountDao.findAll()) {
			account.setIban(normalize(account.getIban()));
			account.setBic(normalize(account.getBic()));
			account.setName(StringUtils.trimToNull(account.getName()));
			account.setStreet(StringUtils.trimToNull(account.getStreet()));
			account.setPostalCode(StringUtils.trimToNull(account.getPostalCode()));
			account.setCity(StringUtils.trimToNull(account.getCity()));
		}
	}

	/** An IBAN or BIC without spaces in upper case; null where it is blank */
	public static String normalize(final String code) {
		final String compact = StringUtils.deleteWhitespace(code);
		return StringUtils.isEmpty(compact) ? null : compact.toUpperCase();
	}
}
