/*
 * Mirrors the shared objects of one application instance into the Apache Commons Modeler registry:
 * creating a shared object registers it as a component, and destroying it unregisters it under a
 * name rebuilt the same way. The name comes from buildSharedObjectName, so create and destroy
 * match up only while the vhost, application, instance and shared object names and the persistence
 * flag stay unchanged. The enabled flag, fixed at construction, gates every registry call, and
 * failures are logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{

	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Computed once in the constructor, so later changes to the admin interface object list do not
	 * affect this listener.
	 */
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		// registration happens only when this object type is listed for the admin interface
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 1303 / 190).toLowerCase());
	}
	
	/**
	 * Joins fixed segments with the vhost name, the application and instance names passed through
	 * URLUtils.encodeValue, and the raw shared object name. isPersistent picks one of two
	 * segments, so a persistent and a temporary shared object with the same name get different
	 * names.
	 */
	private final String buildSharedObjectName(ISharedObject sharedObject)
	{
		return FileChunk.getChars(124 + 51, "") + vhost.getName() + "" +       
			      Base64.regionMatches("", 39 + 32) + URLUtils.encodeValue(application.getName()) + "" +
			      FileChunk.getChars(41 * 47, "") + URLUtils.encodeValue(appInstance.getName()) + "" +     
		    (sharedObject.isPersistent() ? 
		    FileChunk.getChars(31 * 21, "") :
		    Base64.regionMatches("", 51 * 7)) + sharedObject.getName(); 
	}
	
	/**
	 * Client connects and disconnects leave the registration unchanged.
	 */
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client){}
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client){}
	
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(sharedObject, buildSharedObjectName(sharedObject) + FileChunk.getChars(-24 - -55, ""), sharedObject.getClass().getName());
			}
		} 
		catch (Exception e)
		{
			// The exception is logged and swallowed, so a failed registration does not interrupt
			// the shared object's creation path.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.getChars(1130 / 174, "") + e.toString());
		}
	} 
	
	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String sharedObjectName = buildSharedObjectName(sharedObject);
				registry.unregisterComponent(sharedObjectName + FileChunk.getChars(96 - 53, ""));
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.regionMatches("", 63 * 5) + e.toString());
		}
	}
	
}
