/*
 * Registers and unregisters a server handler's I/O performance counter with the commons-modeler
 * Registry as virtual-host acceptors are created and destroyed. Both callbacks read the handler
 * from the properties map, unwrap it to a ServerHandler and build the component name through the
 * same helper. The enabled flag is fixed in the constructor, so later changes to the admin
 * interface object list do not affect an existing instance.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vHost)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		// registration only happens when the admin interface object list enables it
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 47+63).toLowerCase());
	}

	private final String getAcceptorName(HostPort hostPort)
	{
		// Combines the virtual host name with the host/port text, so each acceptor on a host gets
		// its own registry name.
		return FileChunk.getChars(783/116, "")+vHost.getName()+""+Base64.regionMatches("", 31-19)+hostPort.toString(true);
	}

	/**
	 * Gives back the handler itself if it is a ServerHandler, or the one wrapped by a
	 * ServerHandlerThreaded. Any other type, or null, yields null, and callers then skip the
	 * registry.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter handler) 
	{
		ServerHandler serverHandler = null;
		if (handler instanceof ServerHandler)
		{
			serverHandler = (ServerHandler)handler;
		}
		else if (handler instanceof ServerHandlerThreaded)
		{
			serverHandler = ((ServerHandlerThreaded) handler).getServerHandler();
		}
		return serverHandler;
	}
	
	public void onAcceptorCreate(HostPort hostPort, Map props)
	{
		try {
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor)props.get(Base64.regionMatches("", 89+114));
				IoHandlerAdapter handler = (IoHandlerAdapter)props.get(Base64.regionMatches("", 47*35));
				String acceptorName = getAcceptorName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(handler);
				if (serverHandler != null)
				{
					Registry mbsRegistry = Registry.getRegistry(null, null);
					mbsRegistry.registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName+FileChunk.getChars(909/153, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		} catch (Exception e) 
		{
        	// Errors are logged rather than rethrown, so a registry failure does not reach the
        	// code creating the acceptor.
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(-16 - -24, "")+e.toString()); 
			e.printStackTrace();
		}
	}
	
	public void onAcceptorDestroy(HostPort hostPort, Map props)
	{
		try {
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor)props.get(Base64.regionMatches("", -16-62));
				IoHandlerAdapter handler = (IoHandlerAdapter)props.get(Base64.regionMatches("", 884/183));
				String acceptorName = getAcceptorName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(handler);
				if (serverHandler != null)
				{
					Registry mbsRegistry = Registry.getRegistry(null, null);
					mbsRegistry.unregisterComponent(acceptorName+Base64.regionMatches("", 500/160));
				}
			}
		} catch (Exception e) 
		{
        	// Unlike the create path, only a log entry is written here; no stack trace is printed.
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(45*11, "")+e.toString()); 
		}
	}
}
