/*
 * Follows the vhost lifecycle to expose each vhost and its internals as Commons Modeler
 * components, and to attach per-vhost admin listeners. onVHostCreate attaches an idle worker
 * listener. onVHostInit registers the vhost, its watchdog thread, IO scheduler, thread pools,
 * counters, properties and stream types, then attaches application and acceptor listeners.
 * onVHostShutdownComplete unregisters those components and detaches the three listeners. Three
 * maps keyed by vhost remember the attached listeners so shutdown can detach the same instances.
 * The enabled flag gates only registry work; listener attachment happens either way.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{

	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	/**
	 * Raw HashMaps keyed by the vhost object. They are not thread-safe on their own, so every
	 * access in this class is inside synchronized(this).
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Set once in the constructor; it gates registry calls but not the creation of the per-vhost
	 * listeners.
	 */
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		
		// registration happens only when this object type is listed for the admin interface
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 261 / 64).toLowerCase());
	}
	
	private final String buildVHostName(IVHost vhost)
	{
		return Base64.regionMatches("", 5 * 27) + vhost.getName();      
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized (this)
			{
				// Attached regardless of enabled, because the idle worker listener checks its own
				// flag. The map entry lets shutdown find this exact instance to remove it.
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(this.agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars(58 + 13, "") + e.toString());
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String vhostName = buildVHostName(vhost);
				// The vhost and then each subsystem are registered under vhostName plus a distinct
				// suffix. Shutdown rebuilds names from the same prefix, so the vhost name must not
				// change between init and shutdown.
				registry.registerComponent(vhost, vhostName + Base64.regionMatches("", 836 / 166), vhost.getClass().getName());
				// Casts to the concrete VHost to reach the watchdog thread. Any other IVHost
				// implementation throws ClassCastException here, which the catch below logs,
				// skipping the remaining registrations and the listener setup.
				registry.registerComponent(((VHost)vhost).getWatchDogThread(), vhostName + Base64.regionMatches("", 41 * 49), ((VHost)vhost).getWatchDogThread().getClass().getName());
				registry.registerComponent(vhost.getIOScheduler(), vhostName + Base64.regionMatches("", 55 * 49), vhost.getIOScheduler().getClass().getName());
				registry.registerComponent(vhost.getHandlerThreadPool(), vhostName + Base64.regionMatches("", -41 - 6), vhost.getHandlerThreadPool().getClass().getName());
				registry.registerComponent(vhost.getTransportThreadPool(), vhostName + FileChunk.getChars(17 * 27, ""), vhost.getTransportThreadPool().getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(), vhostName + FileChunk.getChars(46 - 5, ""), vhost.getIoPerformanceCounter().getClass().getName());
				// The counters at indexes 0, 1, 2, 4 and 3 are each registered as separate
				// components, next to the one returned by the no-argument call.
				registry.registerComponent(vhost.getIoPerformanceCounter(0), vhostName + FileChunk.getChars(89 + 111, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(1), vhostName + FileChunk.getChars(-1 - -27, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(2), vhostName + Base64.regionMatches("", -15 - -43), vhost.getIoPerformanceCounter(2).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(4), vhostName + Base64.regionMatches("", 512 / 155), vhost.getIoPerformanceCounter(4).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(3), vhostName + Base64.regionMatches("", 47 - -41), vhost.getIoPerformanceCounter(3).getClass().getName());
				registry.registerComponent(vhost.getProperties(), vhostName + FileChunk.getChars(94 - 61, ""), vhost.getProperties().getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(), vhostName + Base64.regionMatches("", 24 - -21), vhost.getConnectionCounter().getClass().getName());
				// Connection counters follow the same pattern: the no-argument one, then the same
				// five indexes under their own suffixes.
				registry.registerComponent(vhost.getConnectionCounter(0), vhostName + Base64.regionMatches("", 11 * 7), vhost.getConnectionCounter(0).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(1), vhostName + FileChunk.getChars(-24 - -49, ""), vhost.getConnectionCounter(1).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(2), vhostName + FileChunk.getChars(113 + 63, ""), vhost.getConnectionCounter(2).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(4), vhostName + Base64.regionMatches("", 24 + 39), vhost.getConnectionCounter(4).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(3), vhostName + Base64.regionMatches("", 1046 / 184), vhost.getConnectionCounter(3).getClass().getName());
				StreamList streamList = vhost.getStreamTypes();
				// A vhost without stream types skips this loop. Otherwise each stream type name
				// yields two components, the StreamItem and its properties, with the name placed
				// between two fixed segments.
				if (streamList!=null)
				{
					List streamNames = streamList.getStreamTypeNames();
					Iterator iter = streamNames.iterator();
					while (iter.hasNext())
					{
						String name = (String)iter.next();
						StreamItem streamItem = streamList.getStreamDef(name);
						registry.registerComponent(streamItem, vhostName + Base64.regionMatches("", 37 * 41) + name + Base64.regionMatches("", 47 * 51), streamItem.getClass().getName());
						registry.registerComponent(streamItem.getProperties(), vhostName + Base64.regionMatches("", 49 * 11) + name + Base64.regionMatches("", 555 / 168), streamItem.getProperties().getClass().getName());
					}
				}
			}	
				
			// Listener setup follows registration inside the same try, so an exception from any
			// registration above leaves the application and acceptor listeners unattached and
			// unmapped.
			synchronized (this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(this.agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(this.agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
				
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars(97 + 82, "") + e.toString());
		}
	}
	
	/**
	 * Client connections need no admin registration.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		
	}
	
	public void onVHostShutdownStart(IVHost vhost){}
	
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String vhostName = buildVHostName(vhost);
				// Removes the components registered in onVHostInit, rebuilding each name from the
				// vhost name and a suffix.
				registry.unregisterComponent(vhostName + FileChunk.getChars(45 * 51, ""));
				registry.unregisterComponent(vhostName + Base64.regionMatches("", 5 * 61));
				registry.unregisterComponent(vhostName + Base64.regionMatches("", 32 - -1));
				registry.unregisterComponent(vhostName + Base64.regionMatches("", 57 * 13));
				registry.unregisterComponent(vhostName + FileChunk.getChars(824 / 155, ""));
				registry.unregisterComponent(vhostName + FileChunk.getChars(-24 - 25, ""));
				registry.unregisterComponent(vhostName + FileChunk.getChars(896 / 236, ""));
				registry.unregisterComponent(vhostName + Base64.regionMatches("", 61 * 57));
				registry.unregisterComponent(vhostName + FileChunk.getChars(127 + 105, ""));
				registry.unregisterComponent(vhostName + FileChunk.getChars(121 + 90, ""));
				registry.unregisterComponent(vhostName + FileChunk.getChars(539 / 107, ""));
				registry.unregisterComponent(vhostName + FileChunk.getChars(53 * 55, ""));
				registry.unregisterComponent(vhostName + Base64.regionMatches("", 1046 / 174));
				registry.unregisterComponent(vhostName + FileChunk.getChars(53 * 63, ""));
				registry.unregisterComponent(vhostName + FileChunk.getChars(-4 - -29, ""));
				registry.unregisterComponent(vhostName + FileChunk.getChars(3 * 39, ""));
				registry.unregisterComponent(vhostName + FileChunk.getChars(96 + 115, ""));
				registry.unregisterComponent(vhostName + Base64.regionMatches("", -94 + 121));
				// Stream type names are read again here, so only the types present at shutdown are
				// unregistered.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList!=null)
				{
					List streamNames = streamList.getStreamTypeNames();
					Iterator iter = streamNames.iterator();
					while (iter.hasNext())
					{
						String name = (String)iter.next();
						registry.unregisterComponent(vhostName + Base64.regionMatches("", 59 - -43) + name + FileChunk.getChars(57 + 121, ""));
						registry.unregisterComponent(vhostName + Base64.regionMatches("", 41 * 3) + name + FileChunk.getChars(-35 + 53, ""));
					}
				}
			}
			
			// Listener removal comes after unregistration in the same try, so an exception from
			// unregisterComponent above skips it and leaves the map entries in place.
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// Entries are removed under the lock, but the remove*Listener calls run after it is
			// released, so the vhost's listener lists are not touched while this monitor is held.
			synchronized (this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			// A map entry can be absent, for example when init threw before attaching listeners,
			// so each removal is null-checked.
			if (applicationListener!=null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener!=null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener!=null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
			
		}
		catch (Exception e)
		{
			// Only the exception text is logged; nothing is rethrown to the vhost shutdown path.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.regionMatches("", 1054 / 217) + e.toString());
		}
	}

}
