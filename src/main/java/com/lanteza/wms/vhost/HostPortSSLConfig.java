/*
 * Plain holder for a host port's SSL settings: key store path, password and type, protocol name,
 * key manager algorithm, and optional cipher suite and protocol lists. Type, protocol and
 * algorithm start with defaults, the algorithm taken from a factory class constant, while the path
 * and password start as null.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = Base64.regionMatches("", 437 / 69);
	String sslProtocol = FileChunk.getChars(124 + 48, "");
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	/**
	 * Both arrays stay null until set, and the setters and getters pass the same array reference,
	 * so later changes to it by a caller are seen here.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;
	
	public HostPortSSLConfig()
	{
		
	}

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
}
