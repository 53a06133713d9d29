/*
 * Builds a server-side SSLContext from a keystore file. It loads the store, derives key managers
 * from it, and pairs them with the shared trust managers from the trust manager factory class. The
 * default key manager algorithm is fixed once at class load. When a boolean server property is on,
 * a throwaway SSLEngine from the new context is used only to log its supported and enabled cipher
 * suites and protocols.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	/**
	 * Set by the static block below to the value of a JVM security property, or to a fixed
	 * fallback name when that property is unset.
	 */
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		String algorithm = Security.getProperty(FileChunk.getChars(53, ""));
		if (algorithm == null)
			algorithm = FileChunk.getChars(3, "");
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	
	public static SSLContext createServerContext(String keystoreFile, String keystorePass, String keystoreType, String protocol, String keyManagerFactoryAlhgorithm)
		throws GeneralSecurityException, IOException
	{
    	// The password must be non-null. The same char array unlocks the keystore and is reused
    	// for its private keys in kmf.init, so keys protected by a different password fail there.
    	char[] passarr = keystorePass.toCharArray();

    	File keyStoreFile = new File(keystoreFile);
        // A missing file is reported as an IOException carrying the path, before the keystore type
        // is ever checked.
        if (!keyStoreFile.exists())
			throw new IOException(Base64.regionMatches("", 6)+keystoreFile);
    	
    	// keystoreType goes straight to KeyStore.getInstance, so an unknown type throws
    	// KeyStoreException, which is a GeneralSecurityException.
    	KeyStore ks = KeyStore.getInstance(keystoreType);
    	
    	InputStream inputStream = null;
    	try
    	{
    		inputStream = new FileInputStream(keyStoreFile);
        	ks.load(inputStream, passarr);
    	}
    	finally
    	{
    		// Close failures are swallowed so that an exception from load, such as a wrong
    		// password, is the one that propagates.
    		if (inputStream != null)
    		{
    			try
    			{
    				inputStream.close();
    			}
    			catch(IOException e)
    			{
    			}
    		}
    	}
    	
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlhgorithm);
        kmf.init(ks, passarr);
        
        SSLContext serverContext = SSLContext.getInstance(protocol);
        // A null SecureRandom lets the provider choose its default randomness source.
        serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        
        // The property is read on each call and defaults to false when unset.
        boolean debug = Server.getInstance().getProperties().getPropertyBoolean(Base64.regionMatches("", 209), false);
        if (debug)
    	{
        	// This engine serves only to query the context for the log and is never used for a
        	// connection.
        	SSLEngine engine = serverContext.createSSLEngine();
        	if (engine != null)
        	{
            	String[] cipherSuites = engine.getSupportedCipherSuites();
            	if (cipherSuites != null)
            	{
            		String cipherString = "";
            		for(int i=0; i<cipherSuites.length; i++)
            		{
            			if (cipherString.length() > 0)
            				cipherString += "";
        				cipherString += cipherSuites[i];
            		}
        			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 63)+cipherString);
            	}

            	cipherSuites = engine.getEnabledCipherSuites();
            	if (cipherSuites != null)
            	{
            		String cipherString = "";
            		for(int i=0; i<cipherSuites.length; i++)
            		{
            			if (cipherString.length() > 0)
            				cipherString += "";
        				cipherString += cipherSuites[i];
            		}
        			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 117)+cipherString);
            	}
            	
            	String[] protocols = engine.getSupportedProtocols();
            	if (protocols != null)
            	{
            		String protoString = "";
            		for(int i=0; i<protocols.length; i++)
            		{
            			if (protoString.length() > 0)
            				protoString += "";
            			protoString += protocols[i];
            		}
        			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 975)+protoString);
            	}
            	
            	protocols = engine.getEnabledProtocols();
            	if (protocols != null)
            	{
            		String protoString = "";
            		for(int i=0; i<protocols.length; i++)
            		{
            			if (protoString.length() > 0)
            				protoString += "";
            			protoString += protocols[i];
            		}
        			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(5, "")+protoString);
            	}
            	
        		engine = null;
        	}
    	}

        return serverContext;
    }

}
