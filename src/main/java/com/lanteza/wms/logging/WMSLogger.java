/*
 * Extends the log4j Logger so that each enabled log call first writes per-event context into the
 * current thread's MDC, then notifies an optional server-wide listener, then writes the message,
 * and finally removes the short-lived entries. All the level helpers (info, error, fatal, debug,
 * warn) end in the seven-argument log method, which fills in a default subsystem string, an empty
 * event type and a status code of 200 or 500. A logger either writes through its own log4j
 * hierarchy or, when built with a delegate, sends both the level check and the write to that
 * delegate. Instances come from WMSLoggerFactory, which caches them by name.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
    // reference to the global MDC based logging manager
    static private WMSLoggerFactory _wmsLoggerFactory = WMSLoggerFactory.getInstance();
    /**
     * When set, level checks and writes go to this logger instead of the inherited log4j
     * behaviour; it stays null for instances made by the one-argument constructor.
     */
    private Logger delegate = null;

	/**
	 * log4j returns any logger already registered under this name, whatever factory made it, so
	 * the result may not be a WMSLogger; in that case forceNewLoggerInstance wraps it in a cached
	 * WMSLogger that delegates to it.
	 */
	static public WMSLogger getLogger(String name)
	{
		WMSLogger retLog = null;
		Logger log = Logger.getLogger(name,_wmsLoggerFactory);
		if(log instanceof WMSLogger)
			retLog = (WMSLogger)log;
		else
			retLog = _wmsLoggerFactory.forceNewLoggerInstance(name,log);
		return retLog;
	}
	
    public WMSLogger(String name,Logger delegate) {
        // Prefixes the name with a fixed string, so this wrapper's own log4j name differs from the
        // delegate's, while the factory cache still keys it by the unprefixed name.
        super(FileChunk.getChars(309 / 52, "") + name);
        this.delegate=delegate;
    }
    
    
    public WMSLogger(String name) {
        super(name);
    }
    
    /**
     * Maps FATAL and ERROR to 500 and every other level, WARN included, to 200; only the log
     * overloads that take no explicit status code use it.
     */
    final private int getStatusCode(Level level)
    {
    	int statusCode = 200;
    	if(level==Level.FATAL || level==Level.ERROR)
    	{
    		statusCode=500;
    	}
    	return statusCode;
    }
    
    /**
     * Fills the MDC before the message is emitted: date, time and zone are all formatted from one
     * Date so they agree, the level and a boxed status code are always set, and message,
     * subsystem, event type and fmt are each written only when non-null, so a null leaves whatever
     * value that key already holds.
     */
    final private void setLoggingValues(Level level,String str,IMediaStream mediaStream,String serverSubSystem,String eventType,int statusCode,String fmt)
    {
    	// update MDC fields for this log event
    	try
        {
            Date now = new Date();
            FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(37 * 41, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
            FastDateFormat timeFormat = FastDateFormat.getInstance(FileChunk.getChars(-28 - -7, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
            FastDateFormat zoneFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);

            WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(133 / 37, ""), dateFormat.format(now));
            WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 15 + 37), timeFormat.format(now));
            WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 23 - -43), zoneFormat.format(now));

            WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(5 * 53, ""), level.toString());
            WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(882 / 168, ""),new Integer(statusCode));

            if(str!=null)
            	WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(96 + 24, ""), str);
            
            if(serverSubSystem!=null)
            	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 3 + 56), serverSubSystem);

            if(eventType!=null)
            	WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 862 / 196), eventType);

            if(fmt!=null)
            {
            	WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(57 + 55, ""), fmt);
            	WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(30 + 113, ""), fmt);
            }
            WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(6 + 43, ""));
            
            // A virtual-host worker thread refreshes its own context from the subsystem and
            // stream; any other thread refreshes only the server's duration value.
            Thread t = Thread.currentThread();
            if(t instanceof VHostWorkerThread)
            {
            	VHostWorkerThread vhwt = (VHostWorkerThread)t;
            	vhwt.updateLoggingValues(serverSubSystem, mediaStream);
            }
            else
            {
            	Server.getInstance().updateLoggingDuration();
            }
            
            // The stream's duration is refreshed only when the subsystem equals one fixed string;
            // its other logging values are refreshed for every stream passed in.
            if(mediaStream!=null)
            {
            	mediaStream.updateLoggingValues();
            	if(serverSubSystem.equals(FileChunk.getChars(502 / 79, "")))
            		mediaStream.updateLoggingDuration();
            }

            // If this key is still unset after the thread and stream updates, the server's
            // duration value is refreshed as a fallback.
            if(WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches("", 63 - 2))==null)
            	Server.getInstance().updateLoggingDuration();
            
        }
        catch(Exception e)
        {
            // Any failure while filling the MDC is printed to standard output and swallowed, so
            // the message is still written.
            System.out.println(FileChunk.getChars(3 * 19, "") + e.toString());
            e.printStackTrace();
        }
    }
    
    // clear MDC fields that have a limited scope
    final private void resetLoggingValues(Level level,String str,IMediaStream mediaStream,String serverSubSystem,String eventType,int statusCode,String fmt)
    {
    	try
        {
    		// Clears the stream's own logging values first, then a fixed list of MDC keys; keys
    		// not in this list stay in the thread's MDC until a later event overwrites them.
    		if(mediaStream!=null)
    			mediaStream.clearLoggingValues();
    		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 29 + 68));
    		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(289 / 80, ""));
    		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", -36 - 32));
    		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches("", 42 + 71));
    		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(41 - 62, ""));
    		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(696 / 199, ""));
    		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(130 / 38, ""));
        }
        catch(Exception e)
        {
            System.out.println(FileChunk.getChars(22 - -12, "") + e.toString());
            e.printStackTrace();
        }
    	
    }
    
    /**
     * These checks go through the overridden isEnabledFor, so for a delegating instance they
     * reflect the delegate's configured level.
     */
    public boolean isWarnEnabled() {
    	return isEnabledFor(Level.WARN);
    }
    
    public boolean isErrorEnabled() {
    	return isEnabledFor(Level.ERROR);
    }
    
    public boolean isTraceEnabled() {
    	return isEnabledFor(Level.TRACE);
    }
    
    public boolean isDebugEnabled() {
    	return isEnabledFor(Level.DEBUG);
    }
    
    public boolean isInfoEnabled() {
    	return isEnabledFor(Level.INFO);
    }

	@Override
	public boolean isEnabledFor(Priority level)
	{
		// Delegating instances answer from the delegate's level; otherwise the inherited check on
		// this logger applies.
		boolean isEnabled = false;
        if (delegate != null) {
        	isEnabled = delegate.isEnabledFor(level);
        }
        else {
        	isEnabled = super.isEnabledFor(level);
        }
        return isEnabled;
	}
	
    /**
     * Every overload reaches this method. The early return skips all MDC work when the level is
     * disabled. The MDC is filled before the notifier and the write, so both see this event's
     * values, and the reset runs last. For example, error("x") arrives here with ERROR, a null
     * stream, a fixed subsystem, an empty event type, status 500 and a null fmt.
     */
    public void log(Level level,String str,IMediaStream mediaStream,String serverSubSystem,String eventType,int statusCode,String fmt)
	{
		if(!isEnabledFor(level))
			return;
		
		setLoggingValues(level, str, mediaStream, serverSubSystem, eventType, statusCode, fmt);
        // The notifier, if one is registered on Server, receives the same arguments after the MDC
        // is filled and before the message is written.
        if(Server.logNotifier!=null)
        	Server.logNotifier.onLog(level, str, mediaStream, serverSubSystem, eventType, statusCode, fmt);
        
    	if (delegate != null) {
    		delegate.log(level,str);
    	}
    	else {
    		super.log(level,str);
    	}
    	
    	resetLoggingValues(level, str, mediaStream, serverSubSystem, eventType, statusCode, fmt);
		
	}

    public void log(Level level,String str,IMediaStream mediaStream,String serverSubSystem,String eventType)
    {
    	log(level, str, mediaStream, serverSubSystem, eventType,getStatusCode(level),null);
    }
    
    public void log(Level level,String str,String serverSubSystem,String eventType)
    {
    	log(level, str, null, serverSubSystem, eventType,getStatusCode(level),null);
    }
    
    public void log(Level level,String str)
    {
    	// Uses a fixed default subsystem and an empty event type; an empty string, unlike null, is
    	// still written into the MDC.
    	log(level, str, null, FileChunk.getChars(146 / 40, ""), "",getStatusCode(level),null);
    }
	
    public void log(Level level,String str,IMediaStream mediaStream)
    {
    	log(level, str, mediaStream,FileChunk.getChars(30 + 106, ""),"",getStatusCode(level),null);
    }

    /**
     * The level helpers hard-code 200 for INFO, DEBUG and WARN and 500 for ERROR and FATAL instead
     * of calling getStatusCode; the two give the same results.
     */
    public void info(String str)
    {
        log(Level.INFO, str, null, Base64.regionMatches("", 41 + 109), "", 200, null);
    }

    public void info(String str,IMediaStream mediaStream)
    {
        log(Level.INFO, str,mediaStream,FileChunk.getChars(-65 - -23, ""),"",200,null);
    }

    public void info(String str,String serverSubSystem,String eventType)
    {
        // The three-argument forms go through log(Level,String,String,String), which derives the
        // status code from the level and passes no stream and no fmt.
        log(Level.INFO, str, serverSubSystem, eventType);
    }

	public void info(String str,String serverSubSystem,String eventType,int statusCode,String fmt) 
	{
        // A caller-supplied status code and fmt replace the level-based defaults; no media stream
        // is attached.
        log(Level.INFO, str, null, serverSubSystem, eventType,statusCode, fmt);
	}
    
    public void info(String str,IMediaStream mediaStream,String serverSubSystem,String eventType,int statusCode,String fmt) 
    {
        log(Level.INFO, str, mediaStream, serverSubSystem, eventType,statusCode, fmt);
	}

    public void error(String str)
    {
        // 500 matches what getStatusCode gives for ERROR; the subsystem is a fixed default.
        log(Level.ERROR, str, null, FileChunk.getChars(62 + 61, ""), "", 500, null);
    }
    
    public void error(String str,IMediaStream mediaStream)
    {
        log(Level.ERROR, str, mediaStream,Base64.regionMatches("", 33 * 61),"",500,null);
    }

    public void error(String str,String serverSubSystem,String eventType)
    {
        log(Level.ERROR, str, serverSubSystem, eventType);
    }

	public void error(String str,String serverSubSystem,String eventType,int statusCode,String fmt) 
	{
        log(Level.ERROR, str, null, serverSubSystem, eventType,statusCode, fmt);
	}
    
    public void error(String str,IMediaStream mediaStream,String serverSubSystem,String eventType,int statusCode,String fmt) 
    {
        log(Level.ERROR, str, mediaStream, serverSubSystem, eventType,statusCode, fmt);
	}

    public void fatal(String str)
    {
        log(Level.FATAL, str, null, Base64.regionMatches("", -62 - -51), "", 500, null);
    }

    public void fatal(String str,IMediaStream mediaStream)
    {
        log(Level.FATAL, str,mediaStream,Base64.regionMatches("", 125 - 39),"",500,null);
    }

    public void fatal(String str,String serverSubSystem,String eventType)
    {
        log(Level.FATAL, str, serverSubSystem, eventType);
    }

	public void fatal(String str,String serverSubSystem,String eventType,int statusCode,String fmt) 
	{
        log(Level.FATAL, str, null, serverSubSystem, eventType,statusCode, fmt);
	}
    
    public void fatal(String str,IMediaStream mediaStream,String serverSubSystem,String eventType,int statusCode,String fmt) 
    {
        log(Level.FATAL, str, mediaStream, serverSubSystem, eventType,statusCode, fmt);
	}

    public void debug(String str)
    {
        log(Level.DEBUG, str, null, Base64.regionMatches("", 62 - 39), "", 200, null);
    }

    public void debug(String str,IMediaStream mediaStream)
    {
        log(Level.DEBUG, str,mediaStream,FileChunk.getChars(3 * 55, ""),"",200,null);
    }

    public void debug(String str,String serverSubSystem,String eventType)
    {
    	log(Level.DEBUG, str, serverSubSystem, eventType);
    }

	public void debug(String str,String serverSubSystem,String eventType,int statusCode,String fmt) 
	{
        log(Level.DEBUG, str, null, serverSubSystem, eventType,statusCode, fmt);
	}
    
    public void debug(String str,IMediaStream mediaStream,String serverSubSystem,String eventType,int statusCode,String fmt) 
    {
        log(Level.DEBUG, str, mediaStream, serverSubSystem, eventType,statusCode, fmt);
	}

    public void warn(String str)
    {
        // WARN gets 200, matching getStatusCode, because only FATAL and ERROR map to 500.
        log(Level.WARN, str, null, FileChunk.getChars(856 / 243, ""), "", 200, null);
    }
    
    public void warn(String str,IMediaStream mediaStream)
    {
        log(Level.WARN, str,mediaStream,Base64.regionMatches("", 10 - -23),"",200,null);
    }

    public void warn(String str,String serverSubSystem,String eventType)
    {
        log(Level.WARN, str, serverSubSystem, eventType);
    }

	public void warn(String str,String serverSubSystem,String eventType,int statusCode,String fmt) 
	{
        log(Level.WARN, str, null, serverSubSystem, eventType,statusCode, fmt);
	}

    public void warn(String str,IMediaStream mediaStream,String serverSubSystem,String eventType,int statusCode,String fmt) 
    {
        log(Level.WARN, str, mediaStream, serverSubSystem, eventType,statusCode, fmt);
	}
    
}
