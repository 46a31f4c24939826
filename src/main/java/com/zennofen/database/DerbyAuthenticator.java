package com.zennofen.database;

import com.google.inject.Inject;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.derby.authentication.UserAuthenticator;

/**
 * The authentication provider that Derby instantiates in server mode
 * (derby.authentication.provider). Derby creates it by its no-argument constructor, so the
 * {@link UserAuthenticator} bound by DerbyAuthenticationModule is handed over when the injector
 * creates an instance, and every instance asks it.
 */
public class DerbyAuthenticator implements UserAuthenticator {

	private static volatile UserAuthenticator authenticator;

	@Inject
	void setAuthenticator(final UserAuthenticator userAuthenticator) {
		authenticator = userAuthenticator;
	}

	@Override
	public boolean authenticateUser(final String userName, final String userPassword, final String databaseName,
			final Properties info) throws SQLException {
		final UserAuthenticator delegate = authenticator;
		return null != delegate && delegate.authenticateUser(userName, userPassword, databaseName, info);
	}
}
