/*
 * Mirrors media casters in JMX through the commons-modeler Registry. On create, the caster and its
 * stream item are registered, and on destroy they are unregistered. A caster's source stream can
 * change during its life, so onSetSourceStream swaps the registered stream, and streamsByCaster
 * records which stream is registered at the moment. That record lets a later swap or destroy know
 * whether a stream name must be removed. Every name starts with the prefix from
 * getCasterObjectName, built from the vhost, application, instance and caster id.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

    private boolean adminEnabled = true;
    
    public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
    public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	// source stream currently registered for each media caster
	private Map streamsByCaster = new HashMap();
    
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
        super();
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        
        // This is read once at construction. When the lowercased key is missing from the admin
        // interface object list, every callback below does nothing and streamsByCaster stays
        // empty.
        adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 1329/230).toLowerCase());
    }
    
    // Builds the JMX object name prefix for the given media caster
    private final String getCasterObjectName(IMediaCaster mediaCaster)
    {
		String objName = Base64.regionMatches("", 31*19);

		objName+=vhost.getName();

		objName+=""+FileChunk.getChars(95+63, "")+URLUtils.encodeValue(application.getName());

		objName+=""+FileChunk.getChars(11+89, "")+URLUtils.encodeValue(applicationInstance.getName());

        // The caster id is URL-encoded like the application and instance names, so only the vhost
        // name enters the prefix unencoded.
        objName+=""+FileChunk.getChars(11+109, "")+URLUtils.encodeValue(mediaCaster.getMediaCasterId());

        return objName;
    }

	/**
	 * Players joining or leaving a caster are not exposed in JMX.
	 */
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
    {
    }
	
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
    {
    }
	
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
        try
        {
            if (adminEnabled)
            {
                // Removing first means the map never points at a stream whose name has been
                // unregistered. For example, setting stream A and then stream B unregisters the
                // stream name, registers B and leaves only B in the map.
                IMediaStream currentStream = (IMediaStream) streamsByCaster.remove(mediaCaster);
                if (currentStream != null)
                    Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(mediaCaster)+FileChunk.getChars(46 - -41, ""));
                
                // A null stream only clears the previous registration, which leaves the caster
                // with no entry in the map.
                if (stream != null)
                {
        			Registry.getRegistry(null, null).registerComponent(stream, getCasterObjectName(mediaCaster)+FileChunk.getChars(-48-42, ""), stream.getClass().getName());
                    // The put happens only after registerComponent returns, so a failed
                    // registration leaves no map entry.
                    streamsByCaster.put(mediaCaster, stream);
                }
            }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.regionMatches("", 16+107) + e.toString());
		}
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
    {
        try
        {
            if (adminEnabled)
            {
    			// If the stream item registration throws, the caster itself stays registered and
    			// the exception is logged.
    			Registry.getRegistry(null, null).registerComponent(mediaCaster, getCasterObjectName(mediaCaster)+FileChunk.getChars(107-81, ""), mediaCaster.getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), getCasterObjectName(mediaCaster)+FileChunk.getChars(-64-2, ""), mediaCaster.getMediaCasterStreamItem().getClass().getName());
            }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.regionMatches("", 269/39) + e.toString());
		}
    }
    
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
    {
        try
        {
            if (adminEnabled)
            {
    			Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(mediaCaster)+FileChunk.getChars(-6 - -15, ""));
    			Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(mediaCaster)+FileChunk.getChars(59*7, ""));
                
                // The map entry is dropped here too, so a destroyed caster is not kept as a key.
                // The stream name is unregistered only when a stream was recorded for this caster.
                IMediaStream currentStream = (IMediaStream) streamsByCaster.remove(mediaCaster);
                if (currentStream != null)
                    Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(mediaCaster)+FileChunk.getChars(49*13, ""));
            }
		}
		catch(Exception e)
		{
            // Errors are only logged, so for the caller destroy always returns normally.
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.getChars(-42-50, "") + e.toString());
		}
    }
}
