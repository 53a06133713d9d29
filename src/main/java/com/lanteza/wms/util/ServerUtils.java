/*
 * Reads a server's XML configuration file and applies its settings to an IServer: thread pool
 * sizes, command interface host and port, JMX remote options, user agent filter, admin interface
 * names, properties, server and vhost listeners, and UDP port settings. loadConfigFile parses the
 * file and applies these settings in that order. It passes matching elements to
 * loadJMXRemoteConfiguration, loadServerListener and loadVHostListener. Most lookups use the
 * current value as their default, so settings the file leaves out stay as they were. Exceptions
 * are logged and printed, never rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Loads the class named in a child element of the given element, instantiates it and registers
	 * it on the server. The class needs a no-argument constructor that newInstance can call, and
	 * it must implement IServerNotify.
	 */
	public static void loadServerListener(IServer server, Element element)
	{
		try
		{
			Node listenerNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", 2 + 2));
			if (listenerNode != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(listenerNode).trim();
				try
				{
					Class<?> listenerClass = Class.forName(listenerClassName);
					if (listenerClass != null)
					{
						IServerNotify listener = (IServerNotify) listenerClass.newInstance();
						if (listener != null)
							server.addServerListener(listener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.regionMatches("", -1 - -27) + listenerClassName + FileChunk.getChars(-21 - 19, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.getChars(662 / 111, "") + listenerClassName + FileChunk.getChars(31 * 33, ""));
				}
				catch (Exception e)
				{
					// Catches class-loading failures, instantiation failures and the
					// ClassCastException thrown when the class does not implement IServerNotify,
					// so one bad listener does not stop the others.
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(-36 - -15, "") + listenerClassName + FileChunk.getChars(808 / 170, "") + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(19 * 21, ""));
		}
		catch (Exception e)
		{
			// Reached for failures outside class loading; the stack trace is printed as well as
			// logged.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(1064 / 205, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Works like loadServerListener, but the instance must implement IVHostNotify and is added to
	 * the process-wide VHostSingleton. Each successful call therefore adds one more listener to
	 * shared state that is not tied to any server.
	 */
	public static void loadVHostListener(Element element)
	{
		try
		{
			Node listenerNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", 109 - 91));
			if (listenerNode != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(listenerNode).trim();
				try
				{
					Class<?> listenerClass = Class.forName(listenerClassName);
					if (listenerClass != null)
					{
						IVHostNotify listener = (IVHostNotify) listenerClass.newInstance();
						if (listener != null)
							VHostSingleton.addVHostListener(listener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 60 - -1) + listenerClassName + Base64.regionMatches("", 88 + 83));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", -36 - -62) + listenerClassName + FileChunk.getChars(1073 / 224, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 431 / 112) + listenerClassName + Base64.regionMatches("", 224 / 57) + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 25 * 15));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(16 - 14, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies JMX remote settings from child elements onto jmxConfig. Each setter runs only when
	 * its element is present, so absent elements keep whatever jmxConfig already holds.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxConfig, Element element)
	{
		try
		{
			Node enableNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", 60 - -3));
			Node ipAddressNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(-31 - 17, ""));
			Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", -41 - 32));
			Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", -11 - 19));

			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", 59 + 97));
			Node authenticateNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", 215 / 33));
			Node passwordFileNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", -33 - 38));
			Node accessFileNode = XMLUtils.getNodeByTagName(element, Base64.regionMatches("", 888 / 154));
			Node sslNode = XMLUtils.getNodeByTagName(element, FileChunk.getChars(-42 - 29, ""));

			// The flag is read leniently. The text is lowercased and checked for a fixed marker
			// substring, so surrounding text still matches, and any other text sets false.
			if (enableNode != null)
				jmxConfig.setEnabled(XMLUtils.getNodeValue(enableNode).toLowerCase().contains(FileChunk.getChars(-56 - 39, "")));

			if (sslNode != null)
				jmxConfig.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(Base64.regionMatches("", -53 - -34)));

			if (authenticateNode != null)
				jmxConfig.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(Base64.regionMatches("", 47 - 1)));

			if (rmiConnectionPortNode != null)
			{
				String rmiConnectionPortStr = XMLUtils.getNodeValue(rmiConnectionPortNode);

				// set default
				int rmiConnectionPort = jmxConfig.getRmiConnectionPort();

				// The current port is the fallback. A value such as "80x" makes parseInt throw,
				// the raw text is logged, and the old port is written back unchanged.
				try
				{
					rmiConnectionPort = Integer.parseInt(rmiConnectionPortStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(45 + 95, "") + rmiConnectionPortStr);
				}

				jmxConfig.setRmiConnectionPort(rmiConnectionPort);
			}

			if (rmiRegistryPortNode != null)
			{
				String rmiRegistryPortStr = XMLUtils.getNodeValue(rmiRegistryPortNode);

				// set default
				int rmiRegistryPort = jmxConfig.getRmiRegistryPort();

				try
				{
					rmiRegistryPort = Integer.parseInt(rmiRegistryPortStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(57 * 57, "") + rmiRegistryPortStr);
				}

				jmxConfig.setRmiRegistryPort(rmiRegistryPort);
			}

			if (passwordFileNode != null)
				jmxConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));

			if (accessFileNode != null)
				jmxConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));

			if (ipAddressNode != null)
			{
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				// The null check keeps expandEnvironmentVariables from receiving null. An empty
				// address is still stored, unlike the host name below.
				if (ipAddress != null) ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				jmxConfig.setIpAddress(ipAddress);
			}

			if (rmiServerHostNameNode != null)
			{
				String rmiServerHostName = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (rmiServerHostName != null)
				{
					rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
					// A host name that is empty after expansion is ignored, leaving jmxConfig's
					// earlier value in place.
					if (rmiServerHostName.length() > 0)
						jmxConfig.setRmiServerHostName(rmiServerHostName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(910 / 142, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses filename with DOM and applies each section to server in a fixed order. All steps
	 * share one try block, so the first exception, such as a parse error, skips every later step
	 * while settings already applied remain.
	 */
	public static void loadConfigFile(IServer server, String filename)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(1267 / 206, "") + filename);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				// keep the parser from resolving external entities and DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
				// parser does not support these features; go on with its defaults
			}
			Document doc = factory.newDocumentBuilder().parse(filename);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{

				Element root = doc.getDocumentElement();

				// When the combined thread-count key exists, it overrides both separate pool
				// settings, and the default passed for it is 0.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.regionMatches("", 61 * 17), root))
				{
					int totalThreads = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(105 + 86, ""), root, 0);
					// Integer division splits the total: 9 gives 9 / 2 = 4 handler and 4 transport
					// threads, so an odd total loses one thread.
					server.setCoreHandlerPoolSize(totalThreads / 2);
					server.setCoreTransportPoolSize(totalThreads / 2);
				}
				else
				{
					// Without the combined key, each pool is read separately, with the server's
					// current size as the default.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(1047 / 220, ""), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 9 * 23), root, server.getCoreHandlerPoolSize()));
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, FileChunk.getChars(55 + 15, "")));

				// The cast to Server requires that concrete class. Any other IServer
				// implementation throws ClassCastException into the outer catch, which skips the
				// rest of the load.
				Node nodeJmxRemote = (Node) xpath.compile(FileChunk.getChars(56 - -59, "")).evaluate(root, XPathConstants.NODE);
				if (nodeJmxRemote != null)
					loadJMXRemoteConfiguration(((Server) server).getJmxRemoteConfig(), (Element) nodeJmxRemote);

				String userAgentFilter = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(48 + 10, ""), root, null);
				// The text is split on a fixed separator pattern and passed to setUserAgents
				// without trimming the pieces.
				if (userAgentFilter != null)
					server.setUserAgents(userAgentFilter.split(FileChunk.getChars(471 / 116, "")));

				String lstAdminInterfaces = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-63 - 16, ""), root, null);
				if (lstAdminInterfaces != null)
				{
					String[] adminInterfaceObjectNames = lstAdminInterfaces.split(FileChunk.getChars(39 - -13, ""));
					List<String> adminInterfaceObjectList = server.getAdminInterfaceObjectList();
					// The list is cleared first, so the file's names replace earlier entries
					// instead of adding to them.
					adminInterfaceObjectList.clear();
					for (int i = 0; i < adminInterfaceObjectNames.length; i++)
					{
						// Entries are normalised, so " Foo " is stored as "foo". Blank pieces,
						// such as those between two adjacent separators, are dropped.
						String objectName = adminInterfaceObjectNames[i].trim().toLowerCase();
						if (objectName.length() > 0)
							adminInterfaceObjectList.add(objectName);
					}
				}

				XMLUtils.loadConfigProperies(root, Base64.regionMatches("", 58 + 73), server.getProperties());

				// Each element this XPath matches is handled in its own call, whose catch keeps a
				// failing listener from stopping the loop.
				NodeList serverListeners = (NodeList) xpath.compile(FileChunk.getChars(1640 / 252, "")).evaluate(root, XPathConstants.NODESET);
				if (serverListeners != null)
				{
					for (int i = 0; i < serverListeners.getLength(); i++)
						loadServerListener(server, (Element) serverListeners.item(i));
				}

				// These listeners go to the shared VHostSingleton, so they apply process-wide, not
				// just to this server.
				NodeList vhostListeners = (NodeList) xpath.compile(Base64.regionMatches("", 73 + 100)).evaluate(root, XPathConstants.NODESET);
				if (vhostListeners != null)
				{
					for (int i = 0; i < vhostListeners.getLength(); i++)
						loadVHostListener((Element) vhostListeners.item(i));
				}

				// Datagram settings default to the manager's current values when the file omits
				// them.
				UDPPortManager udpPortManager = server.getUDPPortManager();
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 15 * 17), root, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(63 - 31, ""), root, udpPortManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// Logs the file name with the exception text. The method still returns normally, so a
			// failed load shows only in the log.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 38 + 50) + filename + FileChunk.getChars(13 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}

}
