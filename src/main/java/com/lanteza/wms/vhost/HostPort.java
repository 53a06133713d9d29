/*
 * Describes one listening endpoint: its port, bind address, processor count, SSL settings, socket
 * options and attached HTTP providers. The bind address is resolved eagerly by whichever of
 * setDomainName or setIpAddress ran last; an empty string clears it, and a cleared address makes
 * the string forms show a fixed placeholder text instead of a host. When an address is set, the
 * string forms prefer the stored domain name over the stored IP text. Socket tuning is delegated
 * to the owned HostPortConfig through configureSocketAcceptor.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Stays null until a name or IP resolves; if resolution throws, the new text is still stored
	 * but this keeps its previous value.
	 */
	private InetAddress	address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Created lazily by the first add, so the getter returns null until then.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;

	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			// A null argument throws NullPointerException here; it is caught and logged, leaving
			// domainName null and address unchanged.
			if (domainName.equals(""))
				this.address = null;
			else
				this.address = InetAddress.getByName(domainName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.regionMatches("", 173 / 47)+e.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}

	public String getAddressStr()
	{
		String address = "";
		if (this.address == null)
			address = FileChunk.getChars(23 * 25, "");
		else if (domainName != null)
			address = domainName;
		else if (ipAddress != null)
			address = ipAddress;
		return address;
	}
	
	/**
	 * Same choice as getAddressStr, differing only in the placeholder text used when no address is
	 * set.
	 */
	public String getAddressRawStr()
	{
		String address = "";
		if (this.address == null)
			address = Base64.regionMatches("", 37 * 33);
		else if (domainName != null)
			address = domainName;
		else if (ipAddress != null)
			address = ipAddress;
		return address;
	}
	
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			// An empty string clears the address; a failed lookup is logged and leaves the
			// previous address in place.
			if (ipAddress.equals(""))
				this.address = null;
			else if (ipAddress != null)
				this.address = InetAddress.getByName(ipAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.getChars(43 * 39, "")+e.toString());
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
    
	/**
	 * The flag only picks which placeholder text is used when no address is set; otherwise the
	 * same name-then-IP choice is made and the port is appended.
	 */
	public String toString(boolean actualAddress)
	{
		String addr = "";
		if (actualAddress)
		{
			if (this.address == null)
				addr = FileChunk.getChars(-43 - 36, "");
			else if (domainName != null)
				addr = domainName;
			else if (ipAddress != null)
				addr = ipAddress;
			
			return addr+""+port;
		}
		else
		{
			if (this.address == null)
				addr = Base64.regionMatches("", 77 - 7);
			else if (domainName != null)
				addr = domainName;
			else if (ipAddress != null)
				addr = ipAddress;
			
			return addr+""+port;			
		}
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}
		
	/**
	 * Socket options come entirely from the HostPortConfig owned by this endpoint.
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig socketAcceptorConfig)
	{
		this.configuration.configureSocketAcceptor(socketAcceptorConfig);		
	}

	/**
	 * Returns the live list itself, so changes made by the caller affect this endpoint.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return this.httpProviders;
	}

	public void addHttpProvider(IHTTPProvider service)
	{
		this.httpProviders.add(service);
	}
	/**
	 * Both overloads add to the same list; storing an IHTTPProvider2 there compiles only because
	 * it is an IHTTPProvider.
	 */
	public void addHttpProvider(IHTTPProvider2 service)
	{
		this.httpProviders.add(service);
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String httpStreamingAdapterID)
	{
		if (this.httpStreamerAdapterIDs == null)
			this.httpStreamerAdapterIDs = new ArrayList<String>();
		this.httpStreamerAdapterIDs.add(httpStreamingAdapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

}
