/*
 * Holds socket options for a host port, taking the per-session options from the MINA
 * SocketSessionConfigImpl it extends and adding an accept backlog (default 100) and a connection
 * timeout in milliseconds (default 10000). configureSocketAcceptor and configureSocketConnector
 * copy these values onto a MINA acceptor or connector config, both pushing the session options
 * through applySessionConfig. Each step logs the old and new value only when debug logging is on.
 * Any exception is caught and logged, so settings applied before the failure stay in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Package-private, so other classes in this package can read and set these without the
	 * accessors.
	 */
	int acceptorBackLog = 100;
	int connectionTimeout = 10000;
	
	// copies this configuration's socket options onto the given session config
	private final void applySessionConfig(SocketSessionConfig socketSessionConfig)
	{
		WMSLogger logger = null;
		logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Dropping the logger when debug is off skips building every message string below at the
		// cost of one null check each.
		if (!logger.isDebugEnabled())
			logger = null;
				
		try
		{
			if (logger != null) 		logger.debug(FileChunk.getChars(61 * 29, "")+socketSessionConfig.isReuseAddress()+FileChunk.getChars(104 - 36, "")+isReuseAddress());
			// Options are copied in a fixed order; if a setter throws, every option after it is
			// left at the target's own value.
			socketSessionConfig.setReuseAddress(isReuseAddress());

			if (logger != null) 		logger.debug(Base64.regionMatches("", 47 * 19)+socketSessionConfig.getReceiveBufferSize()+Base64.regionMatches("", 251 / 74)+getReceiveBufferSize());
			socketSessionConfig.setReceiveBufferSize(getReceiveBufferSize());
	
			if (logger != null) 		logger.debug(FileChunk.getChars(55 * 13, "")+ socketSessionConfig.getSendBufferSize()+FileChunk.getChars(1011 / 186, "")+ getSendBufferSize());
			socketSessionConfig.setSendBufferSize(getSendBufferSize());

			if (logger != null) 		logger.debug(Base64.regionMatches("", 28 - 34)+socketSessionConfig.getTrafficClass()+Base64.regionMatches("", -32 - -54)+getTrafficClass());
			socketSessionConfig.setTrafficClass(getTrafficClass());

			if (logger != null) 		logger.debug(Base64.regionMatches("", 104 - 68)+socketSessionConfig.isKeepAlive()+FileChunk.getChars(-31 - 47, "")+isKeepAlive());
			socketSessionConfig.setKeepAlive(isKeepAlive());

			if (logger != null) 		logger.debug(FileChunk.getChars(47 * 35, "")+socketSessionConfig.isOobInline()+Base64.regionMatches("", 111 / 32)+isOobInline());
			socketSessionConfig.setOobInline(isOobInline());

			if (logger != null) 		logger.debug(FileChunk.getChars(47 * 23, "")+socketSessionConfig.getSoLinger()+Base64.regionMatches("", 262 / 55)+getSoLinger());
			socketSessionConfig.setSoLinger(getSoLinger());

			
			if (logger != null) 		logger.debug(Base64.regionMatches("", 465 / 70)+ socketSessionConfig.isTcpNoDelay()+Base64.regionMatches("", -43 - -2)+isTcpNoDelay());
			socketSessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(379 / 111, "")+e.toString());
		}

	}
	
	public void configureSocketConnector(SocketConnectorConfig socketConnectorConfig)
	{
		WMSLogger logger = null;
		logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
				
		try
		{
			// A null session config skips the session options, but the connect timeout below is
			// still set.
			SocketSessionConfig socketSessionConfig = (SocketSessionConfig)socketConnectorConfig.getSessionConfig();
			if (socketSessionConfig != null)
				this.applySessionConfig(socketSessionConfig);

			// the connection timeout is kept in milliseconds, the connector takes whole seconds (at least 1)
			int connectTimeget = getConnectionTimeout()/1000;
			// Integer division truncates toward zero: 10000 ms gives 10 s, 2500 gives 2, and 500
			// gives 0, which is raised to 1.
			if (connectTimeget < 1)
				connectTimeget = 1;

			if (logger != null) 		logger.debug(Base64.regionMatches("", 9 - -6)+socketConnectorConfig.getConnectTimeout()+FileChunk.getChars(1012 / 187, "")+connectTimeget);
			socketConnectorConfig.setConnectTimeout(connectTimeget);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.regionMatches("", -19 - 1)+e.toString());
		}

	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig socketAcceptorConfig)
	{
		WMSLogger logger = null;
		logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
				
		try
		{
			if (logger != null) 		logger.debug(FileChunk.getChars(97 + 62, "")+socketAcceptorConfig.isReuseAddress()+Base64.regionMatches("", 114 + 10)+isReuseAddress());
			// Reuse-address is set on the acceptor here and again on its session config inside
			// applySessionConfig.
			socketAcceptorConfig.setReuseAddress(isReuseAddress());

			// The backlog is always applied; the connection timeout is used only by the connector
			// path, not here.
			socketAcceptorConfig.setBacklog(getAcceptorBackLog());

			SocketSessionConfig socketSessionConfig = (SocketSessionConfig)socketAcceptorConfig.getSessionConfig();
			if (socketSessionConfig != null)
				this.applySessionConfig(socketSessionConfig);

			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(59 * 55, "")+e.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}
	
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

}
