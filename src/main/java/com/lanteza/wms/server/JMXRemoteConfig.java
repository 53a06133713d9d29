/*
 * Holds settings for a JMX remote connector: the RMI connection and registry ports (8084 and 8085
 * by default), the bind address, the RMI server host name, the password and access file paths, and
 * the SSL, enabled and authenticate switches. It only stores values and checks none of them. The
 * fields are package-private, so classes in this package can set them without the setters.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

public class JMXRemoteConfig
{
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = Base64.regionMatches("", 802 / 215);
	/**
	 * The host name and both file paths stay null until set.
	 */
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	/**
	 * All three switches default to false.
	 */
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;

	public String getAccessFile()
	{
		return this.accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}


	public String getIpAddress()
	{
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return this.ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getPasswordFile()
	{
		return this.passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort()
	{
		return this.rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return this.rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isAuthenticate()
	{
		return this.authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName()
	{
		return this.rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}
}
