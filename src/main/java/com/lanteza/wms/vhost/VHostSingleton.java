/*
 * Keeps a process-wide registry of virtual hosts by name and passes their lifecycle events to
 * registered listeners. getInstance with create set builds a host and tells the server and
 * listeners, and init then starts it; shutdown stops and removes it between start and complete
 * notifications. Listeners are called on a copy of the list taken under its lock, so a listener
 * may add or remove listeners while being notified.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vhostsByName = new HashMap();
	private static List vhostListeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName,false);
	}
	
	/**
	 * Returns null when the name is unknown and create is false. A new host is put in the map
	 * before the server and listeners hear of it, so they can already look it up by name.
	 */
	public static IVHost getInstance(String vhostName, boolean create)
	{
		if (vhostsByName.get(vhostName) == null && create)
		{
			VHost vhost = new VHost(vhostName);
			vhostsByName.put(vhostName, vhost);
			if (server != null)
				((Server)server).onNewVHost(vhost);		
			notifyVHostCreate(vhost);
		}
		return (IVHost) vhostsByName.get(vhostName);
	}

	/**
	 * Does nothing for an unregistered name. Context logging is set up before the start entry is
	 * written to the host's logger, and then listeners are told.
	 */
	public static void init(String vhostName, String rootDir)
	{
		IVHost vhost = (IVHost) vhostsByName.get(vhostName);
		if (vhost == null)
			return;
		vhost.init(rootDir);
		WMSLoggerFactory.initContextLogging(vhost);
		WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.getChars(2021,"3.(;="), "vhost-start", 200,vhostName);
		notifyVHostInit(vhost);
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * An unknown name is still logged through the class logger, and listeners receive null for
	 * both shutdown events.
	 */
	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) vhostsByName.get(vhostName);
		if (vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.getChars(525,""), "vhost-stop", 200, vhostName);
		}
        else
        {
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.regionMatches("",73), "vhost-stop", 200, vhostName);
        }

		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		// The host leaves the registry after its shutdown returns and before the completion
		// notice.
		vhostsByName.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	/**
	 * Returns a copy, so callers can iterate it while hosts are added or removed.
	 */
	public static List getVHostNames()
	{
		return new ArrayList(vhostsByName.keySet());
	}
	
	/**
	 * Drops the name without shutting the host down or notifying anyone.
	 */
	public static void remove(String vhostName)
	{
		vhostsByName.remove(vhostName);
	}
	
	// VHost notification listeners
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called in registration order; an exception from one stops the rest.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList(vhostListeners);
		}

		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = (IVHostNotify) listenerIterator.next();
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList(vhostListeners);
		}

		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = (IVHostNotify) listenerIterator.next();
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList(vhostListeners);
		}

		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = (IVHostNotify) listenerIterator.next();
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList(vhostListeners);
		}

		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = (IVHostNotify) listenerIterator.next();
			listener.onVHostShutdownStart(vhost);
		}
	}
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList(vhostListeners);
		}

		Iterator listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = (IVHostNotify) listenerIterator.next();
			listener.onVHostShutdownComplete(vhost);
		}
	}

}
