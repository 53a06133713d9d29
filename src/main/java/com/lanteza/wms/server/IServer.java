/*
 * Server-wide services and settings. They include properties, IO and connection counters in total
 * and per category, admin object names, the command interface, the UDP port manager, and the
 * handler and transport thread pools with their core sizes. User agents, dynamic log settings and
 * lifecycle listeners are also covered.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import java.util.List;
import java.util.Properties;

public interface IServer
{
	WMSProperties getProperties();
	IOPerformanceCounter getIoPerformanceCounter();
	IOPerformanceCounter getIoPerformanceCounter(int category);
	ConnectionCounter getConnectionCounter();
	ConnectionCounterSimple getConnectionCounter(int category);
	List<String> getAdminInterfaceObjectList();
	CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	void setCommandInterfaceHostPort(HostPort hostPort);
	UDPPortManager getUDPPortManager();
	ThreadPool getHandlerThreadPool();
	ThreadPool getTransportThreadPool();
	int getCoreHandlerPoolSize();
	void setCoreHandlerPoolSize(int size);
	int getCoreTransportPoolSize();
	void setCoreTransportPoolSize(int size);
	String[] getUserAgents();
	void setUserAgents(String[] userAgents);
	Properties getDynamicLogProperties();
	boolean isDynamicLogContextLoaded(String key);
	/**
	 * Takes an IServerNotify, whose callbacks cover server creation, init and shutdown.
	 */
	void addServerListener(IServerNotify listener);
}
