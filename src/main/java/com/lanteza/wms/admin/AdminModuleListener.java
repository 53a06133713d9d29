/*
 * Exposes each module loaded into an application instance through JMX, using the commons-modeler
 * Registry. onModuleLoad registers the ModuleItem and, when it has one, the module instance.
 * onModuleUnload unregisters both by recomputing their names from getModuleObjectName, which joins
 * the vhost, application, instance and module names. All of this is skipped when the admin flag
 * read in the constructor is off.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

    private boolean adminEnabled = true;
    
    public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = ""; 
    
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
        super();
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        
        // This is read once per listener, so a later change to the server's admin interface object
        // list has no effect here.
        adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 53*37).toLowerCase());
    }

    // Builds the JMX object name prefix for the given module
    private final String getModuleObjectName(ModuleItem moduleItem)
    {
		String objName = FileChunk.getChars(17*39, "");
		
		objName+=vhost.getName();
		
		objName+=""+FileChunk.getChars(1232/201, "")+URLUtils.encodeValue(application.getName());
		
		objName+=""+Base64.regionMatches("", -17+43)+URLUtils.encodeValue(applicationInstance.getName());

        // The module name is appended without URLUtils.encodeValue, unlike the application and
        // instance names.
        objName+=""+FileChunk.getChars(-40 - -6, "")+moduleItem.getName();

        return objName;
    }

    public void onModuleLoad(ModuleItem moduleItem)
    {
        try
        {
            if (adminEnabled)
            {
    			Registry.getRegistry(null, null).registerComponent(moduleItem, getModuleObjectName(moduleItem)+FileChunk.getChars(33*31, ""), moduleItem.getClass().getName());
                
                // A ModuleItem may carry no instance. Only a non-null instance gets its own
                // component, registered under its runtime class name.
                Object module = moduleItem.getInstance();
                if (module != null)
                    Registry.getRegistry(null, null).registerComponent(module, getModuleObjectName(moduleItem)+FileChunk.getChars(23*19, ""), module.getClass().getName());
            }
		}
		catch(Exception e)
		{
            // Errors are logged and swallowed. If the second registration fails, the ModuleItem
            // stays registered.
            WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.regionMatches("", 613/122) + e.toString());
		}
    }

	public void onModuleUnload(ModuleItem moduleItem)
    {
        try
        {
            if (adminEnabled)
            {
    			Registry.getRegistry(null, null).unregisterComponent(getModuleObjectName(moduleItem)+Base64.regionMatches("", 12 - -21));
    			
                // The instance is checked again at unload, so its name is removed only if the item
                // still holds an instance.
                Object module = moduleItem.getInstance();
                if (module != null)
        			Registry.getRegistry(null, null).unregisterComponent(getModuleObjectName(moduleItem)+Base64.regionMatches("", 63*27));
            }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.regionMatches("", 325/85) + e.toString());
		}
    }
}
