/*
 * Worker thread that carries the logging context for its current work: the virtual host, the
 * client and the application instance. Callers set a client or an application instance before the
 * work starts, which may change the host and always drops the cached log context. getLogContext
 * rebuilds that text lazily from whatever is set, and reset or clear drop the context between
 * tasks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	/**
	 * True only when the thread was built without a host. Only then does setClient adopt the
	 * client's host and reset or clear forget it, so a host given at construction stays fixed
	 * through those calls.
	 */
	boolean vHostOwned = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		this.vHostOwned = (this.vHost==null);
	}
	
	public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		this.vHostOwned = (this.vHost==null);
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	/**
	 * Drops the client and the log context but keeps the application instance, unlike clear, which
	 * drops all three.
	 */
	public void reset()
	{
		setClient(null);
		if (vHostOwned)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (vHostOwned)
			vHost = null;
		WMSLoggerFactory.resetMDC();		
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	public void updateLoggingValues(String scope,IMediaStream stream)
	{
		if (scope.equals(FileChunk.getChars(3, "")))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null)
		{
			IClient streamClient = null;
			
			// streamClient is resolved only for this scope, from the stream's client, falling back
			// to the thread's own client. For every other scope it stays null.
			if (scope.equals(FileChunk.getChars(693, "")))
			{
				if (stream != null)
					streamClient = stream.getClient();
				if (streamClient == null)
					streamClient = client;
			}
			
			if (scope.equals(FileChunk.getChars(-11, "")))
				((Client)streamClient).updateLoggingValues();
			else if (scope.equals(Base64.regionMatches("", 705)))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
	
			if (scope.equals(FileChunk.getChars(83, "")))
				Server.getInstance().updateLoggingDuration();
			else if (scope.equals(Base64.regionMatches("", 3)))
				client.getVHost().updateLoggingDuration();
			else if (scope.equals(FileChunk.getChars(113, "")) || scope.equals(Base64.regionMatches("", 192)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (scope.equals(FileChunk.getChars(-68, "")))
				((Client)streamClient).updateLoggingDuration();
			else if (scope.equals(Base64.regionMatches("", 42)))
				client.updateLoggingDuration();
		}
		else
		{
			// Without a client the scope is ignored. The application instance's logging duration
			// is updated if one is set, otherwise the server's.
			if (appInstance != null)
				((ApplicationInstance)appInstance).updateLoggingDuration();
			else
				Server.getInstance().updateLoggingDuration();
		}
	}
	
	public void setClient(Client inClient)
	{
		this.client = inClient;
		if (this.client != null && vHostOwned)
			vHost = this.client.getVHost();
		
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance inAppInstance)
	{
		this.appInstance = inAppInstance;
		// Unlike setClient, a non-null instance replaces the host even when the host was given at
		// construction.
		if (this.appInstance != null)
			vHost = this.appInstance.getVHost();
		
		clearContext();
	}
	
	public String getLogContext()
	{
		// Cached until setClient or setAppInstance clears it. The client's application instance
		// wins over the thread's own, then the host name alone is used, then a fixed fallback.
		if (logContext == null)
		{
			IApplicationInstance appInstance = null;
			if (client != null)
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;
			
			if (appInstance != null)
			{
				IVHost vHost = appInstance.getVHost();
				logContext = vHost.getName()+""+appInstance.getApplication().getName()+""+appInstance.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else 
				logContext = FileChunk.getChars(-29, "");
		}
		
		return logContext;
	}

}
