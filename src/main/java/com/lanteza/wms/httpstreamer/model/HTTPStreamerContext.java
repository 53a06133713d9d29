/*
 * Holds a vhost's HTTP streamer sessions and its per-stream encryption keys. A periodic caller
 * runs doWatchdog to remove and shut down sessions that have timed out, and shutdown removes and
 * shuts down all of them. Key creation is serialized on the key map.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * A vhost's HTTP streamer state: its sessions (timed out by the watchdog) and the internal
 * stream encryption keys.
 */
public class HTTPStreamerContext
{
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
	}

	public void init()
	{
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	// one AES-128 key for each stream of an application instance, made on first use
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// Keys are shared by every session that asks for the same app instance context and stream
		// name, and nothing in this class removes them.
		String key = appInstance.getContextStr() + "/" + streamName;
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[16];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}

	/**
	 * Loops over the snapshot copy that getSessions returns, so removing sessions inside the loop
	 * is allowed. A session is removed from the map before shutdownLocked runs. An exception from
	 * one session is logged and the loop moves on to the next.
	 */
	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		for (IHTTPStreamerSession session : sessions.getSessions())
		{
			try
			{
				if (session.isTimeout(now))
				{
					sessions.removeSession(session.getSessionId());
					session.shutdownLocked();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTPStreamerContext.doWatchdog: " + e.toString());
			}
		}
	}

	/**
	 * Unlike doWatchdog, this removes every session whether or not it has timed out. Removal
	 * happens before the try, so a session whose shutdownLocked fails is still out of the map.
	 */
	public void shutdown()
	{
		for (IHTTPStreamerSession session : sessions.getSessions())
		{
			sessions.removeSession(session.getSessionId());
			try
			{
				session.shutdownLocked();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTPStreamerContext.shutdown: " + e.toString());
			}
		}
	}
}
