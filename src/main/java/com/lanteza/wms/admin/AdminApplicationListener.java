/*
 * Watches the applications of one virtual host: on create it may register the application, its
 * properties and its connection and IO performance counters as components in the commons-modeler
 * Registry, then builds an AdminApplicationInstanceListener for it and attaches that through
 * addApplicationInstanceListener, handing per-instance work to that class. Destroy unregisters by
 * rebuilding the same object names and detaches the stored instance listener. The map of instance
 * listeners, keyed by application, is the only mutable shared state and is accessed only under
 * synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Holds one agent and virtual host; each AdminApplicationInstanceListener it creates receives that
 * same pair plus the application.
 */
public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME 		= "";
	public static final String APPLICATION_FILTERNAME 		= "";
	
	private AdminAgent agent = null;
	
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener attached to it; a second create for the same
	 * application replaces the entry, leaving only the latest one for destroy to detach.
	 */
	private Map instanceListeners = new HashMap();
	
	/**
	 * When false only the Registry calls are skipped; the instance listener is still attached and
	 * detached.
	 */
	private boolean jmxEnabled = true;
	
	public AdminApplicationListener(AdminAgent agent,IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// components are only registered when this object type is listed for the admin interface
		this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 55 + 60).toLowerCase());
	}

	/**
	 * Prefix is helper fragments around the vhost name, then the application name passed through
	 * URLUtils.encodeValue; create and destroy must get identical strings from it or
	 * unregisterComponent misses the registered component.
	 */
	private final String applicationObjectName(IApplication application)
	{
		return Base64.regionMatches("", 49 - 41) + vhost.getName() + ""
				+ Base64.regionMatches("", 5 * 27)
				+ URLUtils.encodeValue(application.getName());
	}

	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (jmxEnabled)
			{
				// Each component goes under the prefix plus its own suffix, with its runtime class
				// name as the type; destroy must append matching suffixes.
				Registry.getRegistry(null, null).registerComponent(application,
						applicationObjectName(application) + Base64.regionMatches("", 103 + 69), application.getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getProperties(),
						applicationObjectName(application) + Base64.regionMatches("", 275 / 77), application.getProperties().getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(),
						applicationObjectName(application) + FileChunk.getChars(40 + 35, ""), application.getConnectionCounter().getClass().getName());
				
				// The indexed counters 0 to 4 follow the aggregate counter, each with its own
				// suffix expression.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0),
						applicationObjectName(application) + FileChunk.getChars(597 / 110, ""), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1),
						applicationObjectName(application) + Base64.regionMatches("", 17 * 49), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2),
						applicationObjectName(application) + FileChunk.getChars(58 - -52, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4),
						applicationObjectName(application) + Base64.regionMatches("", 1355 / 206), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3),
						applicationObjectName(application) + FileChunk.getChars(5 * 61, ""), application.getConnectionCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(),
						applicationObjectName(application) + FileChunk.getChars(572 / 189, ""), application.getIoPerformanceCounter().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0),
						applicationObjectName(application) + Base64.regionMatches("", 9 * 15), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1),
						applicationObjectName(application) + Base64.regionMatches("", 832 / 197), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2),
						applicationObjectName(application) + FileChunk.getChars(35 * 41, ""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4),
						applicationObjectName(application) + Base64.regionMatches("", -47 - -42), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3),
						applicationObjectName(application) + Base64.regionMatches("", 74 - 51), application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			// Built, stored and attached in one locked block, so a concurrent onApplicationDestroy
			// cannot remove the entry between the put and the attach.
			synchronized(this)
			{
				AdminApplicationInstanceListener applicationInstanceListener = new AdminApplicationInstanceListener(agent,vhost,application); 
				instanceListeners.put(application, applicationInstanceListener);
				application.addApplicationInstanceListener(applicationInstanceListener);
			}
		}
		catch (Exception e)
		{
			// Logged with the exception text and not rethrown; if a Registry call fails, the
			// instance listener is never created, so no instance of this application gets admin
			// listeners from here.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.regionMatches("", 686 / 138) + e.toString());
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (jmxEnabled)
			{
				// Removal works by name only, each rebuilt from applicationObjectName plus a
				// suffix.
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 49 * 5));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 668 / 136));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 13 * 61));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 74 + 92));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 815 / 202));
			
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.getChars(201 / 51, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.getChars(22 - -39, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.getChars(-40 - -44, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 1335 / 239));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.getChars(423 / 128, ""));
			
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 1511 / 237));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 25 * 29));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.regionMatches("", 66 + 69));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.getChars(563 / 84, ""));
			}
				
			AdminApplicationInstanceListener applicationInstanceListener = null; 
			
			synchronized(this)
			{
				// remove yields null when create never stored a listener, for example after a
				// Registry failure in create.
				applicationInstanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}

			// The null check skips the detach in that case, and the detach runs after the lock is
			// released because the lock guards only the map.
			if (applicationInstanceListener != null)
				application.removeApplicationInstanceListener(applicationInstanceListener);
		}
		catch (Exception e)
		{
			// Logged and swallowed; a failing unregister call skips the rest, including the detach
			// of the instance listener.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.getChars(-23 - 15, "") + e.toString());
		}
	}

}
