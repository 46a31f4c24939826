/*
 * A Guice module that binds UserAuthenticator to the single instance passed to its constructor, so
 * every injection of that type receives that same object.
 */
package com.zennofen.gui;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import org.apache.derby.authentication.UserAuthenticator;

public class DerbyAuthenticationModule extends AbstractModule implements Module {

	private UserAuthenticator authenticator;

	public DerbyAuthenticationModule(final UserAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	@Override
	protected void configure() {
		bind(UserAuthenticator.class).toInstance(authenticator);
	}
}
