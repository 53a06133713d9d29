/*
 * Describes where RTP output goes: a shared host or separate audio and video hosts, audio, video
 * or single stream ports, a multicast TTL, whether payloads are RTP wrapped, and a name. Ports
 * start at -1 and count as set only above zero. A stream port outranks audio and video ports in
 * isStream and toString. The audio and video host getters fall back to the shared host when their
 * own is unset.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	
	private String hostType = com.lanteza.io.FileChunk.getChars(43*5, "");
	
	private String host = null;
    
	private String videoHost = null;
    
	private String audioHost = null;
    
	private int ttl = 63;
    
	/**
	 * -1 means unset; only values above zero are treated as configured.
	 */
	private int videoPort = -1;
    
	private int audioPort = -1;
    
	private int streamPort = -1;
	
    private boolean rtpWrapped = true;

	private String name = com.lanteza.util.Base64.regionMatches("", 882/216);

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		String addrInfo = "";

		// The address part follows this precedence: stream port, then both audio and video ports,
		// then video only, then audio only; with none set it stays empty.
		if (isStream())
		{
			addrInfo = com.lanteza.util.Base64.regionMatches("", 102-73) + getHost() + "" + getStreamPort() + com.lanteza.util.Base64.regionMatches("", 277/91);
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			addrInfo = com.lanteza.io.FileChunk.getChars(278/48, "") + getAudioHost() + "" + getAudioPort() + com.lanteza.io.FileChunk.getChars(34+61, "") + getVideoHost() + "" + getVideoPort() + com.lanteza.util.Base64.regionMatches("", 0-22-34);
		}
		else if (videoPort > 0)
		{
			addrInfo = com.lanteza.util.Base64.regionMatches("", 1089) + getVideoHost() + "" + getVideoPort() + com.lanteza.io.FileChunk.getChars(433/74, "");
		}
		else if (audioPort > 0)
		{
			addrInfo = com.lanteza.io.FileChunk.getChars(-54 - -51, "") + getAudioHost() + "" + getAudioPort() + com.lanteza.util.Base64.regionMatches("", 0-48-27);
		}
		
		result.append(com.lanteza.util.Base64.regionMatches("", 34+25));
		result.append(com.lanteza.io.FileChunk.getChars(48, "") + name + com.lanteza.util.Base64.regionMatches("", 34+123));
		result.append(addrInfo);
		result.append(com.lanteza.util.Base64.regionMatches("", -58 - -19) + ttl + com.lanteza.io.FileChunk.getChars(119-73, ""));
		result.append(com.lanteza.io.FileChunk.getChars(525/166, "") + rtpWrapped + "");
		result.append("");
		return result.toString();
	}
	
	public boolean isMulticast()
	{
		// Tests the first non-null of host, videoHost and audioHost; with none set, or when the
		// check throws, the result is false.
		boolean result = false;
		String testHost = null;
		
		if (host != null)
			testHost = host;
		else if (videoHost != null)
			testHost = videoHost;
		else if (audioHost != null)
			testHost = audioHost;
		
		if (testHost != null)
		{
			try
			{
				result = NetworkUtils.isAddressMulticast(testHost);
			}
			catch (Exception e)
			{
			}
		}
		
		return result;
	}
	
	/**
	 * Both 0 and the default -1 mean no stream port.
	 */
	public boolean isStream()
	{
		return (streamPort > 0);
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Falls back to host, so this returns null only when both hosts are unset.
	 */
	public String getVideoHost()
	{
		return (videoHost == null ? host : videoHost);
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	/**
	 * Falls back to host, so this returns null only when both hosts are unset.
	 */
	public String getAudioHost()
	{
		return (audioHost == null ? host : audioHost);
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
