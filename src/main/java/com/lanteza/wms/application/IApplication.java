/*
 * Describes one application on a vhost. It exposes the application's named instances, which can be
 * looked up, checked for and shut down by name, along with its paths and properties. It keeps
 * listeners for instance creation and destruction, plus connection, I/O and running-time counters.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	void shutdown(boolean isDestroy);
	void shutdownAppInstance(String appInstanceName);
	List<String> getAppInstanceNames();
	String getApplicationPath();
	String getConfigPath();
	boolean isAppInstanceLoaded(String instanceName);
	IApplicationInstance getAppInstance(String instanceName);
	String getName();
	IVHost getVHost();
	WMSProperties getProperties();
	void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	ConnectionCounter getConnectionCounter();
	ConnectionCounterSimple getConnectionCounter(int connType);
	double getTimeRunningSeconds();
	IOPerformanceCounter getIoPerformanceCounter();
	IOPerformanceCounter getIoPerformanceCounter(int type);
	/**
	 * Results go into the array the caller passes in, so the caller creates and sizes it.
	 */
	void getProtocolUsage(boolean[] protocolsUsed);
}
