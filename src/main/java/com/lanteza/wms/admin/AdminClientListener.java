/*
 * Publishes each connected client as a group of JMX components through the commons-modeler
 * Registry and removes them when the client disconnects. A listener serves one vhost, application
 * and application instance, and getClientObjectName joins those names with the client id into a
 * shared prefix that each component extends with its own fixed suffix. Whether anything is
 * registered is decided once, in the constructor. Disconnect does not keep the names it
 * registered; it rebuilds them from the same prefix, so it relies on connect having run for that
 * client.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

    private boolean adminEnabled = true;
    
    public static final String CLIENT_OBJECTNAME = "";
    public static final String CLIENT_FILTERNAME = "";
    
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
        super();
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        
        // This is read once here, so a later change to the server's admin interface object list
        // does not reach this listener. When the lowercased key is absent, every callback below
        // does nothing.
        adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 42-12).toLowerCase());
    }
    
    // Builds the JMX object name prefix for the given client
    private final String getClientObjectName(IClient client)
    {
		// The vhost name goes in as it is, while the application and instance names pass through
		// URLUtils.encodeValue. The client id closes the prefix, so two clients of one instance
		// differ only in that last part.
		String objName = Base64.regionMatches("", 1635/236);

		objName+=vhost.getName();

		objName+=""+Base64.regionMatches("", 448/98)+URLUtils.encodeValue(application.getName());

		objName+=""+FileChunk.getChars(51+14, "")+URLUtils.encodeValue(applicationInstance.getName());

        objName+=""+FileChunk.getChars(11+85, "")+client.getClientId();

        return objName;
    }

	public void onClientConnect(IClient client)
	{
        try
        {
            if (adminEnabled)
            {
    			// The client, its total and media I/O counters and its properties are registered
    			// in turn. If one call throws, those already registered stay registered and the
    			// rest are skipped.
    			Registry.getRegistry(null, null).registerComponent(client, getClientObjectName(client)+FileChunk.getChars(4+2, ""), client.getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), getClientObjectName(client)+Base64.regionMatches("", -33 - -7),client.getTotalIOPerformanceCounter().getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), getClientObjectName(client)+Base64.regionMatches("", 59 - -16), client.getMediaIOPerformanceCounter().getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(client.getProperties(), getClientObjectName(client)+FileChunk.getChars(441/107, ""), client.getProperties().getClass().getName());

	            // The cast assumes the IClient is a Client. The I/O session is registered only
	            // when one is attached.
	            IoSession ioSession = ((Client)client).getIoSession();
	            if (ioSession != null)
	    			Registry.getRegistry(null, null).registerComponent(ioSession, getClientObjectName(client)+FileChunk.getChars(539/124, ""), ((Object)ioSession).getClass().getName());
            }
		}
		catch(Exception e)
		{
            // Failures are logged with the exception text and not rethrown, so a JMX problem does
            // not stop the connect path.
            WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.regionMatches("", 72-49) + e.toString());
		}
	}
	public void onClientDisconnect(IClient client)
	{
        try
        {
            if (adminEnabled)
            {
    			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+FileChunk.getChars(37*5, ""));
    			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+FileChunk.getChars(438/77, ""));
    			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+FileChunk.getChars(27+72, ""));
    			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+FileChunk.getChars(-17-29, ""));

    			// The session check is made again at disconnect, so the session name is
    			// unregistered only if the client still has a session then.
    			if (((Client)client).getIoSession() != null)
    			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+Base64.regionMatches("", 25*49));
            }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.getChars(1644/239, "") + e.toString());
		}
	}

	/**
	 * Accept and reject need no JMX bookkeeping.
	 */
	public void onClientAccept(IClient client) {}
	public void onClientReject(IClient client) {}
}
