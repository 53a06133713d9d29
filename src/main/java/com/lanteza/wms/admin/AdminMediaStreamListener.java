/*
 * Registers each media stream of one application instance with the commons-modeler Registry when
 * it is created and unregisters it when it is destroyed. getStreamObjectName builds a shared
 * prefix from the vhost, application and instance names, the stream source and, when there is one,
 * the owning client id. The stream, its media I/O performance, its properties and its player are
 * registered under that prefix with separate suffixes. Destroy recomputes the name rather than
 * storing it, so it matches only while the stream's source, client and player are as they were at
 * create.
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

    private boolean adminEnabled = true;
    
    public static final String MEDIASTREAM_OBJECTNAME = "";
    public static final String MEDIASTREAM_FILTERNAME = "";

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
        super();
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        
        // This is read once per listener. If the lowercased key is not in the server's admin
        // interface object list, both callbacks do nothing.
        adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(-62-30, "").toLowerCase());
    }
    
    // Builds the JMX object name prefix for the given stream, prefixed with the client id when there is one
    private final String getStreamObjectName(IMediaStream mediaStream)
    {
		// Appending an empty string turns getSrc() into text. With a client id of 12 and a source
		// of 5 the result is "125", and without a client it is just "5".
		String mediaStreamSource = mediaStream.getSrc() + "";
        IClient client = mediaStream.getClient();
        if (client != null)
            mediaStreamSource = client.getClientId() + "" + mediaStreamSource; 
        
        String objName = FileChunk.getChars(35*7, "");

		objName+=vhost.getName();

		objName+=""+FileChunk.getChars(60-21, "")+URLUtils.encodeValue(application.getName());

		objName+=""+FileChunk.getChars(706/144, "")+URLUtils.encodeValue(applicationInstance.getName());

        objName+=""+FileChunk.getChars(115+111, "")+mediaStreamSource;

        return objName;
    }

	public void onMediaStreamCreate(IMediaStream mediaStream)
    {
        try
        {
            if (adminEnabled)
            {
            	// The name is computed once and reused for every registration below, so they all
            	// share one prefix.
            	String objName = getStreamObjectName(mediaStream);
        		
            	Registry.getRegistry(null, null).registerComponent(mediaStream, objName+FileChunk.getChars(15*5, ""), mediaStream.getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(mediaStream.getMediaIOPerformance(), objName+Base64.regionMatches("", 35*17), mediaStream.getMediaIOPerformance().getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(mediaStream.getProperties(), objName+FileChunk.getChars(23*55, ""), mediaStream.getProperties().getClass().getName());

                // A stream may have no player, so the player component is optional. Destroy
                // repeats the same check.
                IMediaStreamPlay mediaPlayer = mediaStream.getPlayer();
                if (mediaPlayer != null)
        			Registry.getRegistry(null, null).registerComponent(mediaPlayer, objName+FileChunk.getChars(840/183, ""), mediaPlayer.getClass().getName());
            }
		}
		catch(Exception e)
		{
            // Exceptions are logged, not thrown. Registrations made before the failure remain in
            // the Registry.
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.getChars(13*63, "") + e.toString());
		}
    }
    
	public void onMediaStreamDestroy(IMediaStream mediaStream) 
    {
        try
        {
            if (adminEnabled)
            {
            	// The name is rebuilt from the stream's current client and source. If either has
            	// changed since create, these names no longer match what was registered.
            	String objName = getStreamObjectName(mediaStream);
        		
            	Registry.getRegistry(null, null).unregisterComponent(objName+FileChunk.getChars(43*9, ""));
        		Registry.getRegistry(null, null).unregisterComponent(objName+FileChunk.getChars(5-28, ""));
        		Registry.getRegistry(null, null).unregisterComponent(objName+FileChunk.getChars(22-59, ""));
        		
                IMediaStreamPlay mediaPlayer = mediaStream.getPlayer();
                if (mediaPlayer != null)
        			Registry.getRegistry(null, null).unregisterComponent(objName+FileChunk.getChars(28-19, ""));
            }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.regionMatches("", 27*45) + e.toString());
		}
    }
}
