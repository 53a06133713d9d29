/*
 * Holds the virtual host, application, application instance, IP address and referrer of a
 * connection as a serializable bean, with a getter and setter per field and a toString that joins
 * labels and values into one debug line.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
    /**
     * Each field stays null until its setter runs; with package access, classes in this package
     * can also assign them directly.
     */
    String vhostName = null;
    String applicationName = null;
    String applicationInstanceName = null;
    String ipAddress = null;
    String referrer = null;

    public String getApplicationInstanceName() 
    {
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName) 
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName() 
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName) 
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress() 
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) 
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName() 
	{
		return vhostName;
	}

	public void setVhostName(String vhostName) 
	{
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String toString()
    {
    	// The first label appended has no value after it; each later label is followed by its
    	// field, and a null field shows as the text "null" through string concatenation.
    	StringBuffer debugStr = new StringBuffer();
		debugStr.append(FileChunk.getChars(890 / 148, ""));
		debugStr.append(FileChunk.getChars(25 * 61, "")+vhostName);
		debugStr.append(Base64.regionMatches("", 37 - -61)+applicationName);
		debugStr.append(Base64.regionMatches("", 581 / 117)+applicationInstanceName);
		debugStr.append(Base64.regionMatches("", 526 / 163)+ipAddress);
		debugStr.append(Base64.regionMatches("", 13 * 29)+referrer);
		debugStr.append("");
    	return debugStr.toString();
    }	

}
