package com.zennofen.license.update;

import com.google.inject.Inject;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;

/** The JAX-WS client of the maker's web service, at the address of the {@link URLFactory}. */
public class ZennofenWsClient {

	public static final QName SERVICE = new QName(Updater.NAMESPACE, "UpdaterService");

	private static final int TIMEOUT_MILLIS = 30_000;

	private final URLFactory urlFactory;

	@Inject
	public ZennofenWsClient(final URLFactory urlFactory) {
		this.urlFactory = urlFactory;
	}

	/**
	 * A client of the update and licence service, made from the service's WSDL.
	 *
	 * @throws jakarta.xml.ws.WebServiceException if the service cannot be reached
	 */
	public Updater getUpdater() {
		final String address = urlFactory.getServiceUrl().toString();
		final Updater updater;
		try {
			updater = Service.create(new URL(address + "?wsdl"), SERVICE).getPort(Updater.class);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		final Map<String, Object> context = ((BindingProvider) updater).getRequestContext();
		context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		context.put("com.sun.xml.ws.connect.timeout", TIMEOUT_MILLIS);
		context.put("com.sun.xml.ws.request.timeout", TIMEOUT_MILLIS);
		return updater;
	}

	/**
	 * The service as the online backup's licence transfer asks it (whether a transfer waits, and the
	 * transfer itself): the update and licence service answers these calls too.
	 */
	public Updater getRemoteBackupService() {
		return getUpdater();
	}
}
