/*
 * Mirrors each application instance into the admin side: on create it may expose the instance, its
 * properties, its connection and IO counters and its media caster stream manager as components in
 * the commons-modeler Registry, then attaches one admin listener each for clients, media streams,
 * shared objects, modules and media casters. Destroy reverses both steps, unregistering by
 * rebuilding the same object names and detaching the listeners it stored. The listener maps, keyed
 * by application instance, are the shared state and are touched only inside synchronized(this), so
 * create and destroy may run on different threads. Destroy depends on create having stored the
 * listeners; with no stored entry it skips the detach.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Built once per application by AdminApplicationListener, so the vhost and application it holds
 * are fixed, and only the instance varies between calls.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{	
	public static final String APPLICATIONINSTANCE_OBJECTNAME 	= "";
	public static final String APPLICATIONINSTANCE_FILTERNAME 	= "";
	
	private AdminAgent agent = null;
	
	private IVHost vhost = null;
	private IApplication application = null;
	
	/**
	 * Each map holds the admin listener of one kind made for an instance, keyed by that instance,
	 * so destroy can detach the exact object create attached; put replaces any earlier entry for
	 * the same instance.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	
	/**
	 * When false, create and destroy skip every Registry call but still attach and detach the
	 * listeners.
	 */
	private boolean jmxEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent,IVHost vhost,IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;

		// components are only registered when this object type is listed for the admin interface
		this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", -2 - -60).toLowerCase());		
	}

	/**
	 * Builds the object-name prefix shared by all components of one instance from helper-supplied
	 * fragments, the vhost name, the application name and the instance name; only the instance
	 * name goes through URLUtils.encodeValue. Create and destroy both call it, so both must keep
	 * producing identical strings or unregisterComponent will miss what was registered.
	 */
	private final String instanceObjectName(IApplicationInstance applicationInstance)
	{
		return Base64.regionMatches("", 41 - -23) + vhost.getName() + ""
				+ Base64.regionMatches("", 73 + 26) + application.getName()
				+ "" + FileChunk.getChars(-27 - -10, "")
				+ URLUtils.encodeValue(applicationInstance.getName());
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance)
	{
		try
		{
			if (jmxEnabled)
			{
				// Each registration passes the component, the prefix plus a suffix from a helper
				// call, and the component's runtime class name as its type; destroy must append
				// the same suffix to remove it.
				Registry.getRegistry(null, null).registerComponent(applicationInstance,
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 46 - 50), applicationInstance.getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getProperties(),
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 69 + 12), applicationInstance.getProperties().getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(),
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 1505 / 233), applicationInstance.getConnectionCounter().getClass().getName());

				// The indexed counters 0 through 4 are registered in addition to the aggregate
				// counter above, each under its own suffix expression.
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(0),
						instanceObjectName(applicationInstance) + FileChunk.getChars(51 * 61, ""), applicationInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(1),
						instanceObjectName(applicationInstance) + FileChunk.getChars(3 + 13, ""), applicationInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(2),
						instanceObjectName(applicationInstance) + FileChunk.getChars(412 / 124, ""), applicationInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(4),
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 1219 / 193), applicationInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(3),
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 49 + 119), applicationInstance.getConnectionCounter(3).getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(),
					instanceObjectName(applicationInstance) + FileChunk.getChars(382 / 120, ""), applicationInstance.getIOPerformanceCounter().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(0),
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 17 * 33), applicationInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(1),
						instanceObjectName(applicationInstance) + FileChunk.getChars(27 - -59, ""), applicationInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(2),
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 879 / 164), applicationInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(4),
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 87 + 62), applicationInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(3),
						instanceObjectName(applicationInstance) + FileChunk.getChars(341 / 52, ""), applicationInstance.getIOPerformanceCounter(3).getClass().getName());
	
				// getMediaCasterStreams() must not return null here; if it does, the
				// NullPointerException lands in the catch and none of the listeners below are
				// attached.
				Registry.getRegistry(null, null).registerComponent(applicationInstance.getMediaCasterStreams().getStreamManager(),
						instanceObjectName(applicationInstance) + Base64.regionMatches("", 136 / 42), applicationInstance.getMediaCasterStreams().getStreamManager().getClass().getName());

			}
			
			// Creation, map insert and attach happen under one lock, and destroy's removals take
			// the same lock, so a concurrent destroy cannot remove an entry between the put and
			// the attach.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent,vhost,application,applicationInstance); 
				clientListeners.put(applicationInstance, clientListener);
				applicationInstance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent,vhost,application,applicationInstance);
				mediaStreamListeners.put(applicationInstance, mediaStreamListener);
				applicationInstance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent,vhost,application,applicationInstance);
				sharedObjectListeners.put(applicationInstance, sharedObjectListener);
				// The same shared-object listener is attached once with false and once with true;
				// destroy removes it with both values.
				applicationInstance.addSharedObjectListener(sharedObjectListener, false);
				applicationInstance.addSharedObjectListener(sharedObjectListener, true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(agent,vhost,application,applicationInstance); 
				moduleListeners.put(applicationInstance, moduleListener);
				applicationInstance.addModuleListener(moduleListener);

				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent,vhost,application,applicationInstance); 
				mediaCasterListeners.put(applicationInstance, mediaCasterListener);
				applicationInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// Any exception from registration or listener setup ends here with its text appended;
			// it is not rethrown, and components registered before the failure remain registered.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.getChars(1267 / 229, "") + e.toString());
		}

	}

	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance)
	{
		try
		{
			if (jmxEnabled)
			{
				// Unregistration needs only the name string, rebuilt from instanceObjectName plus
				// a suffix, not the component object.
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + FileChunk.getChars(363 / 70, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + Base64.regionMatches("", 1 - 57));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + Base64.regionMatches("", -26 - -34));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + FileChunk.getChars(32 - 30, ""));
			
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + FileChunk.getChars(123 + 48, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + Base64.regionMatches("", 31 * 17));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + FileChunk.getChars(51 + 108, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + Base64.regionMatches("", 235 / 67));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + Base64.regionMatches("", 120 + 124));
			
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + FileChunk.getChars(15 * 53, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + FileChunk.getChars(2 - -28, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + FileChunk.getChars(13 * 49, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + Base64.regionMatches("", 97 + 111));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + Base64.regionMatches("", 7 - 37));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(applicationInstance) + FileChunk.getChars(83 + 86, ""));
			}
				
			// Declared outside the lock so the detach calls below run after it is released; the
			// lock covers only the map removals.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			synchronized(this)
			{
				// remove yields null when create never stored a listener for this instance, e.g.
				// when a Registry call failed before create's synchronized block, so each detach
				// below is guarded by a null check.
				clientListener = (AdminClientListener)clientListeners.remove(applicationInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(applicationInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(applicationInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(applicationInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(applicationInstance);
			}
			
			if (clientListener != null)
				applicationInstance.removeClientListener(clientListener);

			if (mediaStreamListener != null)
				applicationInstance.removeMediaStreamListener(mediaStreamListener);
			
			if(moduleListener != null)
				applicationInstance.removeModuleListener(moduleListener);

			if(mediaCasterListener != null)
				applicationInstance.removeMediaCasterListener(mediaCasterListener);

			
			// Both flag values are removed, matching the two add calls in create.
			if (sharedObjectListener != null)
			{
				applicationInstance.removeSharedObjectListener(sharedObjectListener, false);
				applicationInstance.removeSharedObjectListener(sharedObjectListener, true);
			}				
		}
		catch (Exception e)
		{
			// As in create, the exception is only logged; a failing unregister call skips the
			// remaining unregisters and all listener removals.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.getChars(1036 / 228, "") + e.toString());
		}
		
	}

}
