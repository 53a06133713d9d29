/*
 * Builds the trust managers once, when the class loads, from the platform's default trust
 * algorithm and trust store; if anything fails the shared array is null.
 */
package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

// trust managers for the host ports' SSL contexts: the platform's default trust store
public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory fall back to the JDK's default trust store.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			// Every failure ends here, so code that reads trustManagers must allow for null.
			return null;
		}
	}
}
