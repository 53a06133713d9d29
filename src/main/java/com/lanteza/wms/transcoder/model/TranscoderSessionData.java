/*
 * Tracks the data encodes of a session by name in insertion order, guarded by the lock that
 * getLock exposes; adding a name twice replaces the first encode.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

// data (onMetadata, data packets) state of a transcoder session
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
			// The replaced encode keeps the first one's position in iteration order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}
