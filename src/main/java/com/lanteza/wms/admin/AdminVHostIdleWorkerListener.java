/*
 * Registers each idle worker of one vhost in the Commons Modeler registry when the worker is
 * created, and unregisters it when the worker is destroyed. The name is built from the vhost name
 * and the worker's index. AdminVHostListener creates one instance per vhost, and the enabled flag
 * set in the constructor gates both registry calls.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{

	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// registration happens only when this object type is listed for the admin interface
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 51 - 60).toLowerCase());
	}
	
	/**
	 * getIndex is the only part that differs per worker, so two workers with the same index on one
	 * vhost map to one name.
	 */
	private final String buildIdleWorkerName(IdleWorkerUtil idleWorker)
	{
		return FileChunk.getChars(1275 / 250, "") + vhost.getName() + "" +       
			      Base64.regionMatches("", 45 * 41) + 
		    Base64.regionMatches("", 446 / 93) + idleWorker.getIndex(); 
	}

	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(idleWorker, buildIdleWorkerName(idleWorker), idleWorker.getClass().getName());
			}
		} 
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the worker lifecycle continues even when
			// registration fails.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.regionMatches("", 28 - -49) + e.toString());
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(buildIdleWorkerName(idleWorker));
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.regionMatches("", 3 * 43) + e.toString());
		}
	}
	
}
