/*
 * Serves as the log4j LoggerFactory that makes log4j create WMSLogger instances, and as a
 * process-wide singleton that caches those loggers by name. initializeLogging loads a properties
 * file from a URL, moves entries whose keys contain one of three fixed markers into a separate
 * dynamic set kept on the virtual host or server, and configures log4j with the rest. The
 * initContextLogging overloads later expand placeholders in that dynamic set with vhost,
 * application and instance values and pass the result to PropertyConfigurator. Static helpers wrap
 * log4j's MDC, and the getLoggerObj and getLogger helpers build a logger name from the vhost,
 * application and instance names or from the worker thread's log context.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
    public static final String LOGGERNAME_SERVER = "";
    
    /**
     * Maps name to WMSLogger; it is only read and written inside the synchronized methods below,
     * so lookups and inserts cannot interleave.
     */
    private Map loggerCache = new HashMap();

    /**
     * Returns the cached logger or creates one through WMSLogger.getLogger; that call can re-enter
     * forceNewLoggerInstance on the shared instance, which works because Java monitors are
     * reentrant.
     */
    public synchronized WMSLogger getLoggerObj(String name)
    {
        WMSLogger logger = (WMSLogger) loggerCache.get(name);
        if (logger == null)
        {
            logger = WMSLogger.getLogger(name);
            loggerCache.put(name, logger);
        }
        return logger;
    }
    
	/**
	 * If the name is already cached, the cached logger is returned and log is ignored; otherwise
	 * log is wrapped in a delegating WMSLogger.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger log)
	{
        WMSLogger logger = (WMSLogger) loggerCache.get(name);
        if (logger == null)
        {
            logger = new WMSLogger(name,log);
            loggerCache.put(name, logger);
        }
        return logger;
	}

    private static WMSLoggerFactory instance = null;
    
    /**
     * Created lazily under the class lock; the static getLoggerObj overloads read instance
     * directly, so getInstance must have run first, which WMSLogger's static initializer does.
     */
    public static synchronized WMSLoggerFactory getInstance()
    {
        if (instance == null)
            instance = new WMSLoggerFactory();
        return instance;
    }
    
    /**
     * The two server home paths are always added; vhost name and home, application name and
     * instance name are added only when that level is supplied.
     */
    private static void populateLogContext(Map<String, String> valuesMap, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
        String appHome = Bootstrap.getServerHome(1);
		valuesMap.put(FileChunk.getChars(37 + 23, ""), appHome);
		
		String serverHome = Bootstrap.getServerHome(2);
		valuesMap.put(Base64.regionMatches("", 57 - 62), serverHome);
		
        if (vhost != null)
        {
    		valuesMap.put(Base64.regionMatches("", 29 * 11), vhost.getName());
    		valuesMap.put(FileChunk.getChars(-23 - -12, ""), vhost.getHomePath());
        }
        
        if (app != null)
        {
            valuesMap.put(Base64.regionMatches("", 933 / 254), app.getName());
        }
        
        if (appInstance != null)
        {
            valuesMap.put(Base64.regionMatches("", 45 - 32), appInstance.getName());
        }

	}
    
    private static void applyDefaultProperties(Properties props)
    {
        String refreshInterval = FileChunk.getChars(993 / 182, "");
        props.setProperty(FileChunk.getChars(-51 - 48, ""), refreshInterval);
    }

	/**
	 * Copies only keys that contain substSyntax and none of excludePats, expanding placeholders in
	 * both key and value against valuesMap. For example, with one exclude pattern, a key
	 * containing it is dropped even if it also contains substSyntax; with an empty array no key is
	 * excluded.
	 */
	private static void copyExpandedProperties(Properties props, Properties dynlogprops, Map<String, String> valuesMap, String substSyntax, String excludePats[])
	{
		for(Iterator itr = dynlogprops.keySet().iterator(); itr.hasNext();)
		{
			String key = (String)itr.next();
			String value = dynlogprops.getProperty(key);
			
			boolean skipProp = false;
			if (excludePats.length > 0)
			{
				int i = 0;
				for(i=0; i<excludePats.length; i++)
				{
					if (key.indexOf(excludePats[i]) >= 0)
					{
						skipProp = true;
						break;
					}
				}
			}
			if (skipProp)
				continue;

			if (key.indexOf(substSyntax) < 0)
				continue;

	        String key2 = SystemUtils.expandEnvironmentVariables(key, valuesMap);
	        String val2 = SystemUtils.expandEnvironmentVariables(value, valuesMap);
	        props.put(key2, val2);
		}	
	}
	
	/**
	 * Applies the vhost-level dynamic properties, using the server's set when the vhost has none,
	 * and does nothing when the set is empty or the server already reports this vhost name as
	 * loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
        if (server == null || vhost == null)
            return;

        Properties dynamicLogProperties = vhost.getDynamicLogProperties();

        if (dynamicLogProperties == null)
            dynamicLogProperties = server.getDynamicLogProperties();

        if (dynamicLogProperties != null && dynamicLogProperties.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName()))
        {
            Properties props = new Properties();
            applyDefaultProperties(props);
            
			Map<String, String> valuesMap = new HashMap<String, String>();
			populateLogContext(valuesMap, vhost, null, null);
	         
			// The vhost level excludes two patterns, the application level one and the instance
			// level none, so the three overloads copy different subsets of the same dynamic
			// properties.
			String excludeProps[] = new String[] {Base64.regionMatches("", 514 / 117), FileChunk.getChars(99 - 36, "")};
			copyExpandedProperties(props, dynamicLogProperties, valuesMap, Base64.regionMatches("", 243 / 44), excludeProps);
			
            if (props.size() > 0)
            {
            	// init vhost level appenders
                PropertyConfigurator.configure(props);
            }
        }
	}

	/**
	 * app must be non-null; the loaded check uses the vhost name joined with the application name,
	 * the same string getLoggerObj(IApplication) uses as a logger name.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
        if (server == null)
            return;
			
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
        Properties dynamicLogProperties = vhost.getDynamicLogProperties();

        if (dynamicLogProperties == null)
            dynamicLogProperties = server.getDynamicLogProperties();

		if (dynamicLogProperties == null)
            return;
		
	    String appKey = vhost.getName()+""+app.getName();
	    if (server.isDynamicLogContextLoaded(appKey))
	    	return;
	    
        Properties props = new Properties();
		applyDefaultProperties(props);

		Map<String, String> valuesMap = new HashMap<String, String>();
		populateLogContext(valuesMap, vhost, app, null);
        
		String excludeProps[] = new String[] {FileChunk.getChars(430 / 93, "")};
		copyExpandedProperties(props, dynamicLogProperties, valuesMap, Base64.regionMatches("", -55 - -27), excludeProps);

        if (props.size() > 0)
        {
        	// init application level appenders
            PropertyConfigurator.configure(props);
        }    
	}

	/**
	 * appInstance must be non-null; each link from the instance up to its vhost is checked, and a
	 * missing link returns quietly.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
        if (server == null)
            return;
        
		IApplication app = appInstance.getApplication();
		if (app == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
        Properties dynamicLogProperties = vhost.getDynamicLogProperties();

        if (dynamicLogProperties == null)
            dynamicLogProperties = server.getDynamicLogProperties();

		if (dynamicLogProperties == null)
            return;
	    
		String appInstanceKey = vhost.getName()+""+app.getName()+""+appInstance.getName();
	    if (server.isDynamicLogContextLoaded(appInstanceKey))
	    	return;

        Properties props = new Properties();
		applyDefaultProperties(props);
		
		Map<String, String> valuesMap = new HashMap<String, String>();
		populateLogContext(valuesMap, vhost, app, appInstance);

		String excludeProps[] = new String[0];
		copyExpandedProperties(props, dynamicLogProperties, valuesMap, FileChunk.getChars(41 * 55, ""), excludeProps);

        if (props.size() > 0)
        {
        	// init appInstance level appenders
            PropertyConfigurator.configure(props);
        }    
	}
	
	/**
	 * Configures server-wide logging, so any dynamic properties go to the Server rather than a
	 * vhost.
	 */
	public static WMSLogger initializeLogging(String logPropsURL)
	{
		return initializeLogging(logPropsURL, null);
	}
	
	public static WMSLogger initializeLogging(String logPropsURL,IVHost vhost)
	{
		WMSLogger serverLogger = null;
		try
		{
			System.out.println(FileChunk.getChars(100 + 63, "") + logPropsURL);
			
			// setup a default
			String key = FileChunk.getChars(28 - 52, "");
			String value = FileChunk.getChars(41 * 45, "");

			// The default entry is set before load, so a value for the same key in the file
			// replaces it; if the URL cannot be read, the failure is printed and configuration
			// continues with the default entry.
			Properties defaultProps = new Properties();
			defaultProps.setProperty(key, value);

			try
			{
				URL url = new URL(logPropsURL);
				URLConnection conn = url.openConnection();
				InputStream is = new BufferedInputStream(conn.getInputStream());
				defaultProps.load(is);
				is.close();
			}
			catch(Exception e)
			{
				System.out.println(FileChunk.getChars(-23 - -1, "") + logPropsURL);
			}

			// move dynamic context properties to separate property set
			Set props = new HashSet();
			props.addAll(defaultProps.keySet());
			
			Properties dynamicLogProperties = new Properties();

			for(Iterator i = props.iterator(); i.hasNext();)
			{
				String propName = (String)i.next();
				boolean removeEntry = false;
				if (propName.indexOf(FileChunk.getChars(6 + 47, "")) >= 0 || 
					propName.indexOf(Base64.regionMatches("", 39 * 53)) >= 0 || 
					propName.indexOf(FileChunk.getChars(45 * 21, "")) >= 0)
				{
					removeEntry = true;
					dynamicLogProperties.put(propName, defaultProps.get(propName));
				}
				
				if (removeEntry)
					defaultProps.remove(propName);
			}
			
			// set dynamic log props 
			if (dynamicLogProperties.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicLogProperties);
				else
			        Server.getInstance().setDynamicLogProperties(dynamicLogProperties);
			}
			
		    PropertyConfigurator.configure(defaultProps);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(-19 - 18, "") + logPropsURL + FileChunk.getChars(-44 - -35, "") + e.toString());
		}
		finally
		{
			// Runs in finally, so a logger is returned even when loading or configuring fails; it
			// goes through getLogger(Class), so on a vhost worker thread it is that thread's
			// context logger.
			serverLogger = WMSLoggerFactory.getLogger(com.lanteza.wms.server.Server.class);
		}
		return serverLogger;
	}
	
	/**
	 * log4j calls this when this factory is passed to Logger.getLogger and no logger of that name
	 * exists yet.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
        return new WMSLogger(name);
	}
	
	// MDC
	public static void resetMDC() 
	{
		
        // Clears the current thread's whole MDC map, not only the keys WMSLogger sets.
        if (MDC.getContext() != null)
        {
            MDC.getContext().clear();
        }
        
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) == null ? false : true;
	}
	
	/**
	 * A null value removes the key instead of storing it, so callers can pass possibly-null values
	 * without leaving stale entries.
	 */
	public static void putGlobalLogValue(String key,Object o) 
    {
    	if(o!=null)
    		MDC.put(key, o);
    	else
    		MDC.remove(key);
    }
	
	public static Object getGlobalLogValue(String key) 
    {
    	return MDC.get(key);
    }
	
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// The logger name is the vhost name, or a fixed default when vhost is null.
		String group = Base64.regionMatches("", 120 + 33);
		if(vhost!=null)
			group = vhost.getName();
		return instance.getLoggerObj(group);
	}

	public static WMSLogger getLoggerObj(IApplication app)
	{
		// Uses a fixed default name unless both app and its vhost are non-null, in which case the
		// name is the vhost name followed by the application name.
		String group = FileChunk.getChars(41 * 47, "");
		if(app!=null)
		{
			IVHost vhost = app.getVHost();
			if(vhost!=null)
				group = vhost.getName()+""+app.getName();
		}
		return instance.getLoggerObj(group);
	}

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		// Uses a fixed default name unless the whole chain up to the vhost is present; otherwise
		// the name joins the vhost, application and instance names, the same key
		// initContextLogging(IApplicationInstance) checks.
		String group = FileChunk.getChars(651 / 183, "");
		if(appInstance!=null)
		{
			IApplication app = appInstance.getApplication();
			if(app!=null)
			{
				IVHost vhost = app.getVHost();
				if(vhost!=null)
					group = vhost.getName()+""+app.getName()+""+appInstance.getName();
			}
		}
		return instance.getLoggerObj(group);
	}
	
	/**
	 * The logger name comes from the current VHostWorkerThread's log context, or a fixed default
	 * on any other thread or if reading the context throws.
	 */
	@SuppressWarnings("rawtypes")
	public static WMSLogger getLogger(Class c)
	{
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
        String logContext = Base64.regionMatches("", 37 * 23);     

        try
        {
            if(Thread.currentThread() instanceof VHostWorkerThread)
                logContext = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
        }
        catch(Exception e)
        {
            System.out.println(FileChunk.getChars(21 - -22, "") + e.toString());
        }
		return factory.getLoggerObj(logContext);
	}
	
}
