package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * The Admin Agent registers the server MBeans and manages the JMX remote connector.
 */
public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	private JMXRemoteConfig jmxConfig = null;

	private IServer server = null;
	private VHostList vhostList = null;

	private final String getDomainName()
	{
		return FileChunk.getChars(195 / 52, "");
	}

	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer p_server)
	{
		server = p_server;
		registerMBeans();
	}

	public AdminAgent(IServer p_server, VHostList p_vhostList)
	{
		server = p_server;
		vhostList = p_vhostList;
		registerMBeans();
	}

	/**
	 * Returns the main MBeanServer for the JVM.
	 * @return  The MBean server instance for the JVM
	 */
	public static MBeanServer getMBeanServer()
	{
		org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
		return registry.getMBeanServer();
	}

	/**
	 * Given an MBean name and an property key, returns the current value of the property on the MBean.
	 * @param name  The MBean name.
	 * @param key   The property name.
	 * @return value for the property
	 */
	public static Object getMBeanValue(String name, String key)
	{
		Object value = null;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			value = registry.getMBeanServer().getAttribute(objectName, key);
		}
		catch (Exception e)
		{
			value = null;
		}
		return (value);
	}

	/**
	 * Given an MBean name and an property key, returns the current value of the property on the MBean.
	 * @param name  The MBean name.
	 * @param key   The property name.
	 * @param defaultValue  the value to return if this method can't return a value (i.e., exception thrown, etc)   
	 * @return value for the property
	 */
	public static String getMBeanValueStr(String name, String key, String defaultValue)
	{
		String value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			value = (String) registry.getMBeanServer().getAttribute(objectName, key);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return (value);
	}

	/**
	 * Returns a boolean indicating whether the MBeanServer is running.
	 * @return <code>true</code> if the MBeanServer is running.
	 */
	public static boolean isMBeanServerRunning()
	{
		boolean running = false;
		try
		{
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			if (registry.getMBeanServer() != null)
				running = true;
		}
		catch (Exception e)
		{
			running = false;
		}
		return (running);
	}

	/**
	 * Given an MBean name and an property key, returns the current value of the property on the MBean.
	 * @param name  The MBean name.
	 * @param key   The property name.
	 * @param defaultValue  the value to return if this method can't return a value (i.e., exception thrown, etc)   
	 * @return value for the property
	 */
	public static long getMBeanValueLong(String name, String key, long defaultValue)
	{
		long value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			value = ((Long) registry.getMBeanServer().getAttribute(objectName, key)).longValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return (value);
	}

	/**
	 * Given an MBean name and an property key, returns the current value of the property on the MBean.
	 * @param name  The MBean name.
	 * @param key   The property name.
	 * @param defaultValue  the value to return if this method can't return a value (i.e., exception thrown, etc)   
	 * @return value for the property
	 */
	public static int getMBeanValueInteger(String name, String key, int defaultValue)
	{
		int value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			value = ((Integer) registry.getMBeanServer().getAttribute(objectName, key)).intValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return (value);
	}

	/**
	 * Given an MBean name and an property key, returns the current value of the property on the MBean.
	 * @param name  The MBean name.
	 * @param key   The property name.
	 * @param defaultValue  the value to return if this method can't return a value (i.e., exception thrown, etc)
	 * @return value for the property
	 */
	public static double getMBeanValueDouble(String name, String key, double defaultValue)
	{
		double value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			value = ((Double) registry.getMBeanServer().getAttribute(objectName, key)).doubleValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return (value);
	}

	/**
	 * Given an MBean name and an property key, returns the current value of the property on the MBean.
	 * @param name  The MBean name.
	 * @param key   The property name.
	 * @param defaultValue  the value to return if this method can't return a value (i.e., exception thrown, etc)
	 * @return value for the property
	 */
	public static float getMBeanValueFloat(String name, String key, float defaultValue)
	{
		float value = defaultValue;
		try
		{
			ObjectName objectName = new ObjectName(name);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			value = ((Float) registry.getMBeanServer().getAttribute(objectName, key)).floatValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return (value);
	}

	private final void registerMBeans()
	{
		String domain = null;
		try
		{
			if (server != null)
			{
				domain = getDomainName();

				org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				String objectName = null;

				// server
				objectName = domain + Base64.regionMatches("", 7 * 11);
				registry.registerComponent(server, objectName, server.getClass().getName());

				// io
				objectName = domain + Base64.regionMatches("", -5 - -31);
				registry.registerComponent(server.getIoPerformanceCounter(), objectName, server.getIoPerformanceCounter().getClass().getName());

				objectName = domain + FileChunk.getChars(9 * 9, "");
				registry.registerComponent(server.getIoPerformanceCounter(0), objectName, server.getIoPerformanceCounter(0).getClass().getName());

				objectName = domain + Base64.regionMatches("", 7 * 5);
				registry.registerComponent(server.getIoPerformanceCounter(1), objectName, server.getIoPerformanceCounter(1).getClass().getName());

				objectName = domain + Base64.regionMatches("", 754 / 235);
				registry.registerComponent(server.getIoPerformanceCounter(2), objectName, server.getIoPerformanceCounter(2).getClass().getName());

				objectName = domain + FileChunk.getChars(-2 - 33, "");
				registry.registerComponent(server.getIoPerformanceCounter(4), objectName, server.getIoPerformanceCounter(4).getClass().getName());
				
				objectName = domain + Base64.regionMatches("", 15 * 51);
				registry.registerComponent(server.getIoPerformanceCounter(3), objectName, server.getIoPerformanceCounter(3).getClass().getName());

				// connections
				objectName = domain + FileChunk.getChars(39 - 56, "");
				registry.registerComponent(server.getConnectionCounter(), objectName, server.getConnectionCounter().getClass().getName());

				objectName = domain + FileChunk.getChars(393 / 77, "");
				registry.registerComponent(server.getConnectionCounter(0), objectName, server.getConnectionCounter(0).getClass().getName());

				objectName = domain + Base64.regionMatches("", 1088 / 200);
				registry.registerComponent(server.getConnectionCounter(1), objectName, server.getConnectionCounter(1).getClass().getName());

				objectName = domain + Base64.regionMatches("", 15 - 11);
				registry.registerComponent(server.getConnectionCounter(2), objectName, server.getConnectionCounter(2).getClass().getName());

				objectName = domain + FileChunk.getChars(57 * 63, "");
				registry.registerComponent(server.getConnectionCounter(4), objectName, server.getConnectionCounter(4).getClass().getName());

				objectName = domain + Base64.regionMatches("", 66 + 52);
				registry.registerComponent(server.getConnectionCounter(3), objectName, server.getConnectionCounter(3).getClass().getName());

				// handler thread pool
				objectName = domain + Base64.regionMatches("", 54 - 2);
				registry.registerComponent(server.getHandlerThreadPool(), objectName, server.getHandlerThreadPool().getClass().getName());

				// transport thread pool
				objectName = domain + Base64.regionMatches("", -51 - -46);
				registry.registerComponent(server.getTransportThreadPool(), objectName, server.getTransportThreadPool().getClass().getName());

				// notifier
				ObjectName notifyObjName = new ObjectName(getDomainName() + FileChunk.getChars(52 - 18, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), notifyObjName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches("", 947 / 241) + e.toString());
		}

		VHostSingleton.addVHostListener(new AdminVHostListener(this));

		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	private JMXConnectorServer jmxConnectorServer = null;

	private Registry rmiRegistry = null;

	public void start(JMXRemoteConfig JMXConfig)
	{
		jmxConfig = JMXConfig;
		if(JMXConfig != null)
			startConnector(JMXConfig);
	}

	private final void startConnector(JMXRemoteConfig jmxConfig)
	{
		boolean enabled = jmxConfig.isEnabled();
		int rmiConnectionHostPort = jmxConfig.getRmiConnectionPort();
		int rmiRegistryHostPort = jmxConfig.getRmiRegistryPort();
		String ipaddress = jmxConfig.getIpAddress();
		String rmiServerHostName = jmxConfig.getRmiServerHostName();
		String passwordFileLocation = jmxConfig.getPasswordFile();
		String accessFileLocation = jmxConfig.getAccessFile();
		boolean sslEnabled = jmxConfig.isSSL();
		boolean authenticationEnabled = jmxConfig.isAuthenticate();

		if(!enabled)
			return;
		
		HashMap<String, Object> jmxProperties = new HashMap<String, Object>();

		String addr = ipaddress;
		System.setProperty(Base64.regionMatches("", 30 + 33), "");
		jmxProperties.put(Base64.regionMatches("", -56 - 41), "");
		System.setProperty(Base64.regionMatches("", 47 * 49), "");
		jmxProperties.put(Base64.regionMatches("", 67 + 67), "");

		// rmi server host name
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(FileChunk.getChars(31 - 46, ""), rmiServerHostName);
			jmxProperties.put(Base64.regionMatches("", 87 - 60), rmiServerHostName);
			addr = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches("", 982 / 175) + rmiServerHostName);
		}

		String jmxServerURL = FileChunk.getChars(41 * 11, "")+ipaddress+""+rmiConnectionHostPort+FileChunk.getChars(61 * 53, "")+ipaddress+""+rmiRegistryHostPort+Base64.regionMatches("", 17 * 37);
		String jmxDisplayURL = FileChunk.getChars(61 * 3, "")+addr+""+rmiConnectionHostPort+FileChunk.getChars(-34 - 50, "")+addr+""+rmiRegistryHostPort+FileChunk.getChars(41 + 116, "");

		WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(-52 - 42, "") + jmxDisplayURL);
		
		try
		{
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryHostPort);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(756 / 149, "") + e.toString());
		}
		
		//IF SSL is enabled the add the RMI socket factories to the map.
		try
		{
			if (sslEnabled)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches("", 51 * 59));
				SslRMIClientSocketFactory clientSocketFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory serverSocketFactory = new SslRMIServerSocketFactory();
				jmxProperties.put(Base64.regionMatches("", 45 * 17), clientSocketFactory);
				jmxProperties.put(Base64.regionMatches("", 100 - 16), serverSocketFactory);
			}

			// Authentication
			if (authenticationEnabled)
			{
				try
				{
					if(new File(passwordFileLocation).exists() == false)
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.getChars(45 * 17, "") + passwordFileLocation);
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches("", 30 - -63) + passwordFileLocation.replace("", ""));
						jmxProperties.put(Base64.regionMatches("", -9 - 16), passwordFileLocation);
					}
					
					if(accessFileLocation.length() > 0)
					{
						if(new File(accessFileLocation).exists() == false)
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.regionMatches("", -46 - -29) + accessFileLocation);
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches("", 4 - -55) + accessFileLocation.replace("", ""));
							jmxProperties.put(FileChunk.getChars(45 * 61, ""), accessFileLocation);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(51 * 11, "") + e.toString());
				}
			}
						
			MBeanServer mBeanServer = getMBeanServer();
			jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServerURL), jmxProperties, mBeanServer);
			if(jmxConnectorServer != null)
				jmxConnectorServer.start();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches("", -10 - 11));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(-27 - -56, "") + e.toString());
		}
	}

	private final void stopConnector()
	{
		if (jmxConnectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.regionMatches("", 12 - 31));
			try
			{
				jmxConnectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches("", 47 * 37) + e.toString());
			}
			jmxConnectorServer = null;
		}
		
		if(rmiRegistry != null)
		{
			//stop the RMI interface
			try
			{
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(1214 / 209, "") + e.toString());
			}
			rmiRegistry = null;
		}
	}

	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);

				registry.unregisterComponent(getDomainName() + Base64.regionMatches("", 27 * 17));

				registry.unregisterComponent(getDomainName() + FileChunk.getChars(49 * 21, ""));
				registry.unregisterComponent(getDomainName() + FileChunk.getChars(52 + 2, ""));
				registry.unregisterComponent(getDomainName() + FileChunk.getChars(19 * 45, ""));
				registry.unregisterComponent(getDomainName() + FileChunk.getChars(176 / 33, ""));
				registry.unregisterComponent(getDomainName() + Base64.regionMatches("", -62 - 16));
				registry.unregisterComponent(getDomainName() + Base64.regionMatches("", 772 / 163));

				registry.unregisterComponent(getDomainName() + Base64.regionMatches("", 744 / 160));
				registry.unregisterComponent(getDomainName() + FileChunk.getChars(13 * 31, ""));
				registry.unregisterComponent(getDomainName() + Base64.regionMatches("", 61 * 59));
				registry.unregisterComponent(getDomainName() + FileChunk.getChars(106 - 33, ""));
				registry.unregisterComponent(getDomainName() + FileChunk.getChars(-63 - -60, ""));
				registry.unregisterComponent(getDomainName() + Base64.regionMatches("", 75 - 2));

				registry.unregisterComponent(getDomainName() + FileChunk.getChars(85 - 2, ""));
				registry.unregisterComponent(getDomainName() + FileChunk.getChars(93 + 124, ""));

				getMBeanServer().unregisterMBean(new ObjectName(getDomainName() + Base64.regionMatches("", -11 - 11)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(758 / 176, "") + e.toString());
		}

		try
		{
			stopConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(93 - 4, "") + e.toString());
			e.printStackTrace();
		}
	}
}
