/*
 * Reads virtual-host configuration from XML and applies it to an IVHost and the network objects it
 * owns; each load method catches Exception, logs it and returns whatever it has built so far
 * instead of throwing. loadConfigFile is the entry point for the main file: it parses the
 * document, fills the host's properties, builds the HostPort list and the admin HostPort,
 * registers streamer adapters, loads the incoming and outgoing RTP datagram settings and then
 * reads many tuning values, each falling back to the host's current value. loadHostPort fills one
 * HostPort and hands its SSL block to loadHostPortSSLConfig, its socket options to
 * loadHostPortConfig and each provider element to loadHTTPProvider. Other entry points parse
 * separate files for startup streams, application folders, an application flag and an MP3 tag map.
 * Tag names and XPath expressions come from FileChunk.getChars and Base64.regionMatches calls at
 * run time, not from literals.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostUtils
{   
	/**
	 * Resets the per-thread state of the calling thread, but only when that thread is a
	 * VHostWorkerThread; on any other thread the call has no effect.
	 */
	public static void clearLoggingContext()
	{
		Thread thread = Thread.currentThread();
		if (thread != null && thread instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();
	}
	   

	/**
	 * Builds one HTTP provider from a provider element and attaches it to hp. The class name is
	 * read from a child element, loaded with Class.forName and created through its no-argument
	 * constructor. Properties from the element are then handed to the provider. IHTTPProvider2
	 * implementations also get request filters and an authentication method. The provider is
	 * registered with hp, and only after that is init called. A bad class name, a failed
	 * constructor or a class that is not an IHTTPProvider all reach the outer catch, so nothing is
	 * added to hp.
	 */
	public static void loadHTTPProvider(Element element, IVHost vhost, HostPort hp)
	{
		try
		{
			// This XPath is only used for the two IHTTPProvider2 lookups below.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String tag=null;
			String className=null;

			tag = FileChunk.getChars(566 / 142, "");
			// The tag name comes from a helper call. If no element has that name, the method
			// returns without logging and no provider is created.
			Node fnProviderClassName = XMLUtils.getNodeByTagName(element, tag);

			if (fnProviderClassName != null)
			{
				className = XMLUtils.getNodeValue(fnProviderClassName);
				if (className != null)
				{
					// A class name that is empty or only whitespace is skipped silently, the same
					// as a missing element.
					className = className.trim();
					if (className.length() > 0)
					{
						 Class<?> httpProviderClass = Class.forName(className);
						 if (httpProviderClass != null)
						 {
							 // newInstance needs an accessible no-argument constructor. A class
							 // that does not implement IHTTPProvider throws ClassCastException
							 // here, which the outer catch logs.
							 IHTTPProvider httpProvider = (IHTTPProvider) httpProviderClass.newInstance();
							 if (httpProvider != null)
							 {	
								 // This inner try keeps a property-loading failure from dropping
								 // the provider: the error is logged and the provider is still
								 // configured and registered, possibly without setProperties
								 // having been called.
								 try
								 {
									 tag = Base64.regionMatches("", 1537 / 237);
									 WMSProperties props = new WMSProperties();
									 XMLUtils.loadConfigProperies(element, tag, props);
									 httpProvider.setProperties(props);
								 }
								 catch (Exception e)
								 {
									 WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(24 - 35, "")+e.toString());
									 e.printStackTrace();
								 }
								
								 if (httpProvider instanceof IHTTPProvider2)
								 {
									 IHTTPProvider2 httpProvider2 = (IHTTPProvider2)httpProvider;
									
									 // The provider's current value is passed as the default, so a
									 // missing element leaves the provider's own request filters
									 // or authentication method unchanged.
									 httpProvider2.setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-38 - -39, ""), element, httpProvider2.getRequestFilters()));
									 httpProvider2.setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", -20 - -43), element, httpProvider2.getAuthenticationMethod()));
								 }
								 
								 // Registration happens before init. If init throws, the outer
								 // catch logs it, but the provider is already in hp's list.
								 hp.addHttpProvider(httpProvider);
								 
								 if (httpProvider instanceof IHTTPProvider2)
									 ((IHTTPProvider2)httpProvider).init();
							 }
							 else
							 {
								 WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches("", 16 + 2)+className+FileChunk.getChars(41 * 9, ""));
							 }
						 }
						 else
						 {
							 WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(1140 / 189, "")+className+Base64.regionMatches("", 785 / 176));
						 }
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(49 * 17, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies optional datagram socket settings from the element onto dgc. All child elements are
	 * looked up first, then each one that exists is parsed and applied. Every setter call sits in
	 * its own try, so one malformed value is logged and the remaining settings are still applied.
	 * A missing element leaves the matching field of dgc as it was.
	 */
	public static void loadDatagramConfig(Element element, RTPUDPDatagramConfig dgc)
	{
		try
		{
			String tag = null;

			tag = FileChunk.getChars(126 + 90, "");
			// Lookups return null for absent children; the null checks below make each setting
			// optional.
			Node fnBoolReuseAddress = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 91 + 124);
			Node fnBoolMulticastBindToAddress = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(11 * 39, "");
			Node fnStrMulticastInterfaceAddress = XMLUtils.getNodeByTagName(element, tag);


			tag = FileChunk.getChars(35 - -18, "");
			Node fnIntUDPReceiveBufferSize = XMLUtils.getNodeByTagName(element, tag);

			tag = Base64.regionMatches("", 1045 / 234);
			Node fnIntUDPSendBufferSize = XMLUtils.getNodeByTagName(element, tag);

			tag = Base64.regionMatches("", 31 * 63);
			Node fnIntTrafficClass = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 35 * 7);
			Node fnIntMulticastTimeToLive = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 1032 / 248);
			Node fnIntDatagramMaximumPacketSize = XMLUtils.getNodeByTagName(element, tag);

			if (fnBoolReuseAddress != null)
			{
				String value = XMLUtils.getNodeValue(fnBoolReuseAddress);

				try
				{
					// Boolean.parseBoolean never throws. It returns true only for "true" in any
					// letter case, so a value like "yes" or a null value sets false rather than
					// being rejected.
					dgc.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(7 - -63, "") + value + Base64.regionMatches("", 5 - 2) + e.toString());
				}
			}

			if (fnBoolMulticastBindToAddress != null)
			{
				String value = XMLUtils.getNodeValue(fnBoolMulticastBindToAddress);
				try
				{
					dgc.setMulticastBindToAddress(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-54 - 63, "")+value+FileChunk.getChars(45 * 19, "")+e.toString());
				}
			}

			// The multicast interface address is the only string setting here: it is applied
			// trimmed, and a null or blank value is ignored.
			if (fnStrMulticastInterfaceAddress != null)
			{
				String value = XMLUtils.getNodeValue(fnStrMulticastInterfaceAddress);
				if (value != null)
				{
					if (value.trim().length() > 0)
						dgc.setMulticastInterfaceAddress(value.trim());
				}
			}
			
			if (fnIntUDPReceiveBufferSize != null)
			{
				String value = XMLUtils.getNodeValue(fnIntUDPReceiveBufferSize);
				try
				{
					// Integer.parseInt throws NumberFormatException for null, empty or non-numeric
					// text and for surrounding spaces. The catch logs the raw value and dgc keeps
					// its previous receive buffer size.
					dgc.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 55 * 5) + value + FileChunk.getChars(43 * 35, "") + e.toString());
				}
			}

			if (fnIntUDPSendBufferSize != null)
			{
				String value = XMLUtils.getNodeValue(fnIntUDPSendBufferSize);
				try
				{
					dgc.setSendBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", -94 + 95) + value + FileChunk.getChars(792 / 124, "") + e.toString());
				}
			}

			if (fnIntTrafficClass != null)
			{
				String value = XMLUtils.getNodeValue(fnIntTrafficClass);
				try
				{
					// Same parse-and-log pattern as the buffer sizes; the parsed integer is passed
					// as-is, with no range check in this method.
					dgc.setTrafficClass(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 49 * 29) + value + FileChunk.getChars(61 - 59, "") + e.toString());
				}
			}

			if (fnIntMulticastTimeToLive != null)
			{
				String value = XMLUtils.getNodeValue(fnIntMulticastTimeToLive);
				try
				{
					dgc.setMulticastTimeout(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 23 * 15) + value + FileChunk.getChars(53 * 7, "") + e.toString());
				}
			}

			if (fnIntDatagramMaximumPacketSize != null)
			{
				String value = XMLUtils.getNodeValue(fnIntDatagramMaximumPacketSize);
				try
				{
					// After this last optional setting, dgc holds its prior values for every
					// element that was missing or failed to parse.
					dgc.setDatagramMaximumPacketSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(963 / 220, "") + value + Base64.regionMatches("", 24 - -5) + e.toString());
				}
			}
			
		}
		catch (Exception e) 
		{
			// Only failures outside the per-setting tries reach here; settings already applied to
			// dgc stay applied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(63 - 26, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies optional socket options from a settings element to hpc, following the same
	 * look-up-all-then-apply pattern as loadDatagramConfig. The backlog is applied first, then the
	 * other options. Each parse has its own try, so a bad value is logged and skipped without
	 * affecting the others. Absent elements leave hpc's existing values.
	 */
	public static void loadHostPortConfig(Element element, IVHost vhost, HostPortConfig hpc)
	{
		try
		{
			String tag = null;

			tag = Base64.regionMatches("", 45 * 57);
			Node fnBoolReuseAddress = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(66 + 115, "");
			Node fnIntUDPReceiveBufferSize = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(217 / 53, "");
			Node fnIntUDPSendBufferSize = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(40 + 93, "");
			Node fnIntTrafficClass = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(35 * 59, "");
			Node fnBoolKeepAlive = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(14 + 2, "");
			Node fnBoolOOBInline = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 111 + 56);
			Node fnIntSoLinger = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 65 - 2);
			Node fnBoolTcpNoDelay = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(17 - 11, "");
			Node fnIntBacklog= XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(77 + 63, "");
			Node fnIntConnectionTimeout = XMLUtils.getNodeByTagName(element, tag);

			if (fnIntBacklog != null)
			{
				String value = XMLUtils.getNodeValue(fnIntBacklog);
				try
				{
					// Parsed with Integer.parseInt, so "50" works while "50 " or "fifty" is logged
					// and the acceptor backlog is left unchanged.
					hpc.setAcceptorBackLog(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(77 + 121, "") + value + FileChunk.getChars(552 / 132, "") + e.toString());
				}
			}
			if (fnBoolReuseAddress != null)
			{
				String value = XMLUtils.getNodeValue(fnBoolReuseAddress);
				try
				{
					// Boolean parsing cannot fail: anything other than a case-insensitive "true"
					// turns the option off.
					hpc.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(5 * 23, "")+value+Base64.regionMatches("", 55 * 7)+e.toString());
				}
			}

			if (fnIntUDPReceiveBufferSize != null)
			{
				String value = XMLUtils.getNodeValue(fnIntUDPReceiveBufferSize);
				try
				{
					hpc.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 21 - -31) + value + FileChunk.getChars(39 * 55, "") + e.toString());
				}
			}

			if (fnIntUDPSendBufferSize != null)
			{
				String value = XMLUtils.getNodeValue(fnIntUDPSendBufferSize);
				try
				{
					hpc.setSendBufferSize(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 39 * 31) + value + FileChunk.getChars(103 + 101, "") + e.toString());
				}
			}

			if (fnIntTrafficClass != null)
			{
				String value = XMLUtils.getNodeValue(fnIntTrafficClass);
				try
				{
					hpc.setTrafficClass(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(63 * 3, "") + value + Base64.regionMatches("", 54 - -58) + e.toString());
				}
			}

			if (fnBoolKeepAlive != null)
			{
				String value = XMLUtils.getNodeValue(fnBoolKeepAlive);
				try
				{
					hpc.setKeepAlive(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(425 / 87, "") + value + FileChunk.getChars(77 - 33, "") + e.toString());
				}
			}

			if (fnBoolOOBInline != null)
			{
				String value = XMLUtils.getNodeValue(fnBoolOOBInline);
				try
				{
					hpc.setOobInline(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(30 + 58, "")+value+Base64.regionMatches("", 5 * 29)+e.toString());
				}
			}

			if (fnIntSoLinger != null)
			{
				String value = XMLUtils.getNodeValue(fnIntSoLinger);
				try
				{
					// Linger is taken as a plain integer; no range or sign check happens here.
					hpc.setSoLinger(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 41 * 7) + value + FileChunk.getChars(681 / 118, "") + e.toString());
				}
			}

			if (fnBoolTcpNoDelay != null)
			{
				String value = XMLUtils.getNodeValue(fnBoolTcpNoDelay);
				try
				{
					hpc.setTcpNoDelay(Boolean.parseBoolean(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(35 * 29, "") + value + FileChunk.getChars(29 - 9, "") + e.toString());
				}
			}
			
			if (fnIntConnectionTimeout != null)
			{
				String value = XMLUtils.getNodeValue(fnIntConnectionTimeout);
				try
				{
					// The connection timeout is the last option applied. Any failure outside the
					// per-option tries goes to the outer catch and leaves the earlier options
					// applied.
					hpc.setConnectionTimeout(Integer.parseInt(value));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(67 + 7, "") + value + FileChunk.getChars(978 / 146, "") + e.toString());
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-7 - -47, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new HostPortSSLConfig only when both the keystore element and the password element
	 * are present; otherwise it returns null and the caller keeps no SSL settings. The keystore
	 * type, protocol, algorithm, cipher suite list and protocol list are optional and set only
	 * when their elements exist. Because the object is created before the optional fields are
	 * read, an exception later on still returns the partly filled config rather than null.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element element, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();

			XPath xpath = xpathFactory.newXPath();
			String tag = null;

			tag = Base64.regionMatches("", 63 * 57);
			Node fnKeyStore = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(33 + 72, "");
			Node fnKeyPass = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 470 / 128);
			Node fnKeyStoreType = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 45 * 5);
			Node fnSSLProtocol = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 1269 / 228);
			Node fnSSLServerSource = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(895 / 203, "");
			Node fnSSLEnabledCipherSuites = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 73 - 46);
			Node fnSSLEnabledProtocols = XMLUtils.getNodeByTagName(element, tag);

			if ((fnKeyStore != null) && (fnKeyPass != null))
			{
				sslConfig = new HostPortSSLConfig();

				// Path and password are stored exactly as read, with no environment-variable
				// expansion, unlike the address and domain in loadHostPort.
				String keyStorePath = XMLUtils.getNodeValue(fnKeyStore);
				String keyStorePass = XMLUtils.getNodeValue(fnKeyPass);

				sslConfig.setKeyStorePath(keyStorePath);
				sslConfig.setKeyStorePass(keyStorePass);

				if (fnKeyStoreType != null)
				{
					String keyStoreType = XMLUtils.getNodeValue(fnKeyStoreType);
					sslConfig.setKeyStoreType(keyStoreType);
				}
				if (fnSSLProtocol != null)
				{
					String value = XMLUtils.getNodeValue(fnSSLProtocol);
					sslConfig.setSSLProtocol(value);
				}

				if (fnSSLServerSource != null)
				{
					String value = XMLUtils.getNodeValue(fnSSLServerSource);
					// The value of this element is passed to setAlgorithm.
					sslConfig.setAlgorithm(value);
				}

				if (fnSSLEnabledCipherSuites != null)
				{
					String enabledCipherSuitesList = XMLUtils.getNodeValue(fnSSLEnabledCipherSuites);
					if (enabledCipherSuitesList.length() > 0)
					{
						String enabledCipherSuitesArray[] = enabledCipherSuitesList.split("");
						List<String> cipherSuitesList = new ArrayList<String>();
						// Each piece is trimmed and blank pieces are dropped. Cipher suites are
						// set only when at least one non-blank piece remains, so an all-blank
						// value leaves the config's default cipher suites.
						for (int i = 0;i < enabledCipherSuitesArray.length;i++)
						{
							String cipherSuite = enabledCipherSuitesArray[i].trim();
							if (cipherSuite.length() > 0)
								cipherSuitesList.add(cipherSuite);
						}
						if (cipherSuitesList.size() > 0)
							sslConfig.setCipherSuites(cipherSuitesList.toArray(new String[cipherSuitesList.size()]));
					}
				}

				if (fnSSLEnabledProtocols != null)
				{
					String enabledProtocolsList = XMLUtils.getNodeValue(fnSSLEnabledProtocols);
					if (enabledProtocolsList.length() > 0)
					{
						String enabledProtocolsArray[] = enabledProtocolsList.split("");
						List<String> protocolsList = new ArrayList<String>();
						// Handled the same way as the cipher suites: trimmed, blanks dropped, and
						// setProtocols called only for a non-empty result.
						for (int i = 0;i < enabledProtocolsArray.length;i++)
						{
							String protocol = enabledProtocolsArray[i].trim();
							if (protocol.length() > 0)
								protocolsList.add(protocol);
						}
						if (protocolsList.size() > 0)
							sslConfig.setProtocols(protocolsList.toArray(new String[protocolsList.size()]));
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(48 + 67, "")+e.toString());
			e.printStackTrace();
		}
		return sslConfig;
	}

	/**
	 * Builds one HostPort from a host-port element. The port element must exist, and so must a
	 * domain or an IP address element; otherwise an error is logged and null is returned. A port
	 * argument of zero or more overrides the element's port text, while a negative one makes the
	 * method parse that text. The method also reads streamer adapter IDs, the SSL factory class, a
	 * nested SSL block, a processor count, nested socket settings and any HTTP provider elements.
	 * An exception after the HostPort exists returns it with only the steps done before the
	 * failure.
	 */
	public static HostPort loadHostPort(Element element, IVHost vhost, int port)
	{
		HostPort ni = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();

			XPath xpath = xpathFactory.newXPath();
			String tag = null;

			tag = FileChunk.getChars(19 * 27, "");
			Node fnDomain = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(7 * 21, "");
			Node fnIPAddress = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 1457 / 230);
			Node fnPort = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(-62 - 8, "");
			Node fnSSLFactoryClass = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", -24 - 19);
			Node fnSSLConfig = XMLUtils.getNodeByTagName(element, tag);
			tag = FileChunk.getChars(33 * 51, "");
			Node fnProcessorCount = XMLUtils.getNodeByTagName(element, tag);
			tag = Base64.regionMatches("", 63 - 26);
			Node fnHttpStreamers = XMLUtils.getNodeByTagName(element, tag);

			if ((fnDomain != null || fnIPAddress != null) && fnPort != null)
			{
				String domain = XMLUtils.getNodeValue(fnDomain);
				String ipAddress = XMLUtils.getNodeValue(fnIPAddress);
				String sport = XMLUtils.getNodeValue(fnPort);
				String sslFactoryClass = XMLUtils.getNodeValue(fnSSLFactoryClass);
				String processorCount = XMLUtils.getNodeValue(fnProcessorCount);
				String httpStreamersList = XMLUtils.getNodeValue(fnHttpStreamers);

				ni = new HostPort();

				// When both elements are present the IP address wins and the domain name is never
				// set.
				if (fnIPAddress != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					ni.setIpAddress(ipAddress);
				}
				else if (fnDomain != null)
				{
					if (domain != null)
						domain = SystemUtils.expandEnvironmentVariables(domain);
					ni.setDomainName(domain);
				}
				
				if (httpStreamersList != null)
				{
					httpStreamersList=httpStreamersList.replace("", "");
					httpStreamersList=httpStreamersList.replace("", "");
					
					// The list is split on a separator from FileChunk.getChars. Each ID is trimmed
					// and empty IDs are skipped, so doubled separators or a trailing separator add
					// nothing.
					String httpStreamersIDs[] = httpStreamersList.split(FileChunk.getChars(182 / 48, ""));
					for (int i = 0;i < httpStreamersIDs.length;i++)
					{
						String httpStreamerID = httpStreamersIDs[i].trim();
						if (httpStreamerID.length() > 0)
							ni.addHTTPStreamerAdapterID(httpStreamerID);
					}
				}
				
				// With port 8080 passed in, the element's own port text is ignored and the
				// HostPort gets 8080. With -1, the port text is parsed, and non-numeric text
				// throws into the outer catch, leaving the HostPort without a port or any of the
				// later settings.
				if (port >= 0)
					ni.setPort(port);
				else
					ni.setPort(Integer.parseInt(sport));
				

				ni.setSslFactoryClass(sslFactoryClass);
				
				if (fnSSLConfig != null)
				{
					// The SSL block is loaded from its own element. A null result, when the
					// keystore or password is missing, leaves the HostPort without an SSL config.
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element) fnSSLConfig, vhost);
					if (sslConfig != null)
						ni.setSSLConfig(sslConfig);
				}
				
				// An empty processor count is skipped; non-numeric text throws
				// NumberFormatException into the outer catch.
				if (processorCount != null && processorCount.length() > 0)
				{
					ni.setProcessorCount(Integer.parseInt(processorCount));
				}
				
				Element fnNetConnSettings = (Element) XMLUtils.getNodeByTagName(element, FileChunk.getChars(705 / 208, ""));
				// Socket options are written into the HostPort's own config object, fetched
				// through getConfiguation. The step is skipped if either the settings element or
				// that object is missing.
				HostPortConfig npc = ni.getConfiguation();
				if (fnNetConnSettings != null && npc != null)
					loadHostPortConfig(fnNetConnSettings, vhost, npc);
				
				tag = Base64.regionMatches("", 17 + 40);
				NodeList httpProviderList = (NodeList) xpath.compile(tag).evaluate(element, XPathConstants.NODESET);
				if (httpProviderList != null)
				{
					// Providers are loaded in document order. loadHTTPProvider catches its own
					// errors, so one broken provider element does not stop the rest.
					for (int i = 0;i < httpProviderList.getLength();i++)
					{
						Element fnHTTPProvider = (Element) httpProviderList.item(i);
						loadHTTPProvider(fnHTTPProvider, vhost, ni);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(9 * 23, "")); 
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 237 / 64)+e.toString());
			e.printStackTrace();
		}
		
		return ni;
	}


	/**
	 * Evaluates xpathExpression from element, takes only the first matching node and loads it with
	 * a null vhost and port -1, so the port comes from the element's text. It returns null when
	 * nothing matches or evaluation fails.
	 */
	public static HostPort loadHostPort(Element element, IVHost vhost, String xpathExpression)
	{
		HostPort ni = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Node niElement = (Node) xpath.compile(xpathExpression).evaluate(element, XPathConstants.NODE);
			if (niElement != null)
			{
				ni = loadHostPort((Element)niElement, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 506 / 76)+e.toString());
			e.printStackTrace();
		}
		return ni;
	}

	/**
	 * For every element matched by xpathExpression, reads its ports element and calls loadHostPort
	 * once per listed port. The same element is reused each time, so several ports yield several
	 * HostPorts with identical address and settings. Results are appended to
	 * vhost.getHostPortsList() in element order, then in port order; the list is not cleared
	 * first.
	 */
	public static void loadHostPortList(Element element, String xpathExpression, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String tag = null;

			NodeList niElementList = (NodeList) xpath.compile(xpathExpression).evaluate(element, XPathConstants.NODESET);

			if (niElementList != null)
			{
				for (int i = 0;i < niElementList.getLength();i++)
				{
					Element niElement = (Element) niElementList.item(i);

					tag = FileChunk.getChars(55 - 17, "");
					Node fnPorts = XMLUtils.getNodeByTagName(niElement, tag);
					if (fnPorts != null)
					{
						String portsValue = XMLUtils.getNodeValue(fnPorts);

						String ports[] = portsValue.split("");
						for (int j = 0;j < ports.length;j++)
						{
							// Each port text is trimmed, and blank entries are skipped.
							String portString = ports[j].trim();
							if (portString.length() > 0)
							{
								int portInt = -1;
								// An unparseable port leaves portInt at -1, so it fails the check
								// below and is dropped without any log entry; negative numbers are
								// dropped the same way.
								try { portInt = Integer.parseInt(portString); } catch (Exception e) {}
								if (portInt >= 0)
								{
									HostPort ni = VHostUtils.loadHostPort(niElement, null, portInt);
									vhost.getHostPortsList().add(ni);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(103 + 80, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML file at xmlPath and returns a single boolean property from its root element.
	 * It returns false when the property is absent, when parsing fails or when any other exception
	 * occurs, in which case the error is logged.
	 */
	public static boolean doesApplicationExist(String xmlPath)
	{
		boolean retc = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 1052 / 201)+xmlPath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db= dbf.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes the argument as a URI, so xmlPath must be usable
			// as one.
			Document doc = db.parse(xmlPath);

			XPathFactory xpathFactory=XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			if (doc != null)
			{
				Element document  = doc.getDocumentElement();
				
				retc = XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(15 * 15, ""), document, false);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", -41 - -59)+xmlPath+Base64.regionMatches("", -50 - -24)+e.toString());
			e.printStackTrace();
		}
		
		return retc;
	}

	/**
	 * Parses the XML file at xmlPath and returns the text of every node matched by a fixed XPath
	 * expression, in document order. The raw List is created before the try, so a failure returns
	 * an empty list, or whatever was added before the exception, instead of null.
	 */
	public static List getApplicationFolders(String xmlPath)
	{
		List fList = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 14 + 119)+xmlPath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc = db.parse(xmlPath);

			XPathFactory xpathFactory=XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			if (doc != null)
			{
				Element document  = doc.getDocumentElement();
				
				NodeList vList = (NodeList) xpath.compile(FileChunk.getChars(62 - -63, "")).evaluate(document, XPathConstants.NODESET);
				if (vList != null)
				{
					for(int i=0;i<vList.getLength();i++)
					{
						Node vNode =vList.item(i);
						String folder = XMLUtils.getNodeValue(vNode);
						fList.add(folder);
					}
				}
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-56 - 33, "")+xmlPath+FileChunk.getChars(-10 - -62, "")+e.toString());
			e.printStackTrace();
		}
		
		return fList;
	}

	/**
	 * Creates one HTTP streamer adapter from an element, which must have both a name child and an
	 * adapter-type child; otherwise it logs and returns null. The type is looked up in the host's
	 * streamer definitions, and that definition's base class is instantiated reflectively. The
	 * adapter then receives its ID, definition, host and two rounds of properties. Any missing
	 * piece or failure returns null.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element element, IVHost vhost)
	{
		IHTTPStreamerAdapter httpstreamersadapter = null;
		
		String tag = null;
		
		try
		{
			tag = FileChunk.getChars(35 * 43, "");
			Node fnName = XMLUtils.getNodeByTagName(element, tag);
			
			tag = FileChunk.getChars(707 / 226, "");
			Node fnAdapter = XMLUtils.getNodeByTagName(element, tag);
			
			if (fnName == null || fnAdapter==null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1150 / 232, ""));
			}
			else
			{
				String httpstreamersadaptername = XMLUtils.getNodeValue(fnName);
				String httpstreamerType = XMLUtils.getNodeValue(fnAdapter);

				// An unknown adapter type logs the type and returns null without trying to load
				// any class.
				HTTPStreamerItem httpstreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpstreamerType);
				if(httpstreamerItem!=null)
				{
					String baseClass = httpstreamerItem.getBaseClass();
					try
					{
						// Class loading and construction failures are caught by the inner catch,
						// which logs the base class name; the adapter stays null and the
						// configuration steps below are skipped.
						Class<?> cls = Class.forName(baseClass);
						if(cls!=null)
						{
							httpstreamersadapter = (IHTTPStreamerAdapter)cls.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 41 * 53)+baseClass);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(38 - -12, "")+baseClass+FileChunk.getChars(79 + 4, "")+e.toString());
					}
					
					if(httpstreamersadapter!=null)
					{
						tag = Base64.regionMatches("", 27 * 31);
						
						WMSProperties props = new WMSProperties();
						// Element-level properties are read only once an adapter exists.
						XMLUtils.loadConfigProperies(element, tag, props);
						
						httpstreamersadapter.setID(httpstreamersadaptername);
						httpstreamersadapter.setHTTPStreamerItem(httpstreamerItem);
						httpstreamersadapter.setVHost(vhost);
						// The definition's properties are passed first and the element's own
						// properties second, so whatever setProperties does on a repeated call,
						// the element's values are applied last.
						httpstreamersadapter.setProperties(httpstreamerItem.getProperties());
						httpstreamersadapter.setProperties(props);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 1 - -23)+httpstreamerType);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 27 - 59)+e.toString());
			e.printStackTrace();
		}
		
		return httpstreamersadapter;
	}


	/**
	 * Loads every element matched by xpathExpression as a streamer adapter and registers each
	 * non-null result with the vhost under the adapter's ID. Elements that fail to load are
	 * skipped, since loadHTTPStreamerAdapter logs and returns null for them.
	 */
	public static void loadHTTPStreamerAdapters(Element element, String xpathExpression, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			NodeList httpstreamersList = (NodeList) xpath.compile(xpathExpression).evaluate(element, XPathConstants.NODESET);
			
			if (httpstreamersList != null)
			{
				for (int i = 0;i < httpstreamersList.getLength();i++)
				{
					Element httpstreamerEl = (Element) httpstreamersList.item(i);
					
					IHTTPStreamerAdapter httpstreamer = VHostUtils.loadHTTPStreamerAdapter(httpstreamerEl, vhost);
					
					if(httpstreamer!=null)
					{
						vhost.putHTTPStreamerAdapter(httpstreamer.getID(), httpstreamer);						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-65 - -64, "")+e.toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * Builds a StartupStream from an element only when the application, media caster and stream
	 * name children are all present. If any is missing it logs and returns null. The media caster
	 * value is stored with setMediaCasterType.
	 */
	public static StartupStream loadStartupStream(Element element, IVHost vhost)
	{
		StartupStream startupstream = null;
		
		String tag = null;
		
		try
		{
			tag = FileChunk.getChars(1432 / 227, "");
			Node fnApplication = XMLUtils.getNodeByTagName(element, tag);
			
			tag = Base64.regionMatches("", 1158 / 201);
			Node fnMCContext = XMLUtils.getNodeByTagName(element, tag);
			
			tag = Base64.regionMatches("", 1019 / 237);
			Node fnStreamName = XMLUtils.getNodeByTagName(element, tag);
			
			if (fnApplication == null || fnMCContext==null || fnStreamName==null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 991 / 199));
			}
			else
			{
				String appName = XMLUtils.getNodeValue(fnApplication);
				String mcContext = XMLUtils.getNodeValue(fnMCContext);
				String streamName = XMLUtils.getNodeValue(fnStreamName);

				startupstream = new StartupStream();
				startupstream.setApplicationName(appName);
				startupstream.setMediaCasterType(mcContext);
				startupstream.setStreamName(streamName);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 35 * 3)+e.toString());
			e.printStackTrace();
		}
		
		return startupstream;
	}
	
	/**
	 * Parses the file at xmlPath and adds a StartupStream to vhost for each matched element, in
	 * document order. Incomplete elements are skipped by loadStartupStream. A parse failure logs
	 * the path and adds nothing.
	 */
	public static void loadStartupStreams(IVHost vhost, String xmlPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(90 - 30, "")+xmlPath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc = db.parse(xmlPath);

			XPathFactory xpathFactory=XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			if (doc != null)
			{
				Element document  = doc.getDocumentElement();
				
				NodeList streamsList = (NodeList) xpath.compile(FileChunk.getChars(1006 / 216, "")).evaluate(document, XPathConstants.NODESET);
				if (streamsList != null)
				{
					for(int i=0;i<streamsList.getLength();i++)
					{
						Element streamel = (Element)streamsList.item(i);
						StartupStream streamDet = loadStartupStream(streamel, vhost);
						if(streamDet!=null)
						{
							vhost.addStartupStream(streamDet);
						}
					}
				}
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(89 + 17, "")+xmlPath+FileChunk.getChars(-46 - 57, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Parses the main configuration file at xmlPath and applies it to vhost in a fixed order:
	 * properties, host-port list, admin host port, streamer adapters, the two RTP datagram
	 * configs, socket settings, then scalar tuning values and UDP processor counts. Most scalar
	 * reads pass the host's current value as the default, so an absent element keeps it.
	 * Everything runs inside one try, so an exception stops the remaining steps, while the ones
	 * already applied stay in effect.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 57 * 3)+xmlPath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc = db.parse(xmlPath);

			XPathFactory xpathFactory=XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String tag = null;

			if (doc != null)
			{
				Element document  = doc.getDocumentElement();

				tag = Base64.regionMatches("", 46 - -54);
				XMLUtils.loadConfigProperies(document, tag, vhost.getProperties());

				tag = Base64.regionMatches("", 20 + 90);
				// New HostPorts are appended to the host's existing list.
				VHostUtils.loadHostPortList(document, tag, vhost);

				tag = Base64.regionMatches("", -51 - -1);
				// When nothing matches, null is passed to setAdminInterfaceHostPort.
				HostPort adminHostPort = VHostUtils.loadHostPort(document, vhost, tag);
				vhost.setAdminInterfaceHostPort(adminHostPort);

				tag = Base64.regionMatches("", 770 / 134);
				// Adapters are loaded after the host ports. HostPort only stores adapter IDs as
				// strings, so the ports do not need the adapters to exist first.
				VHostUtils.loadHTTPStreamerAdapters(document, tag, vhost);
				
				// Called for its effect alone; the returned value is not kept.
				vhost.getRTPContext(); 
				
				Node cunit = null;
				// Each RTP datagram section is optional. Only its first matching node is used, and
				// it writes into the host's incoming or outgoing config object in place.
				cunit = (Node) xpath.compile(Base64.regionMatches("", 33 - 11)).evaluate(document, XPathConstants.NODE);
				if (cunit != null)
					VHostUtils.loadDatagramConfig((Element)cunit, vhost.getRTPDatagramConfigIncoming());
				
				cunit = (Node) xpath.compile(FileChunk.getChars(376 / 57, "")).evaluate(document, XPathConstants.NODE);
				if (cunit != null)
					VHostUtils.loadDatagramConfig((Element)cunit, vhost.getRTPDatagramConfigOutgoing());
				
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 365 / 111), document, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(1714 / 245, ""), document, vhost.getNetConnectionIdleFrequency()));
				
				cunit = (Node) xpath.compile(FileChunk.getChars(3 * 11, "")).evaluate(document, XPathConstants.NODE);
				if (cunit != null)
					VHostUtils.loadHostPortConfig((Element)cunit, vhost, vhost.getNetConnectionHostPortConfig());

				// This value has no default and is applied only when present. The cast to the
				// concrete VHost class would throw ClassCastException for other IVHost
				// implementations, and the outer catch would then skip every later setting.
				String byteArrayOutputStreamClassName = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches("", 788 / 143), document);
				if (byteArrayOutputStreamClassName != null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamClassName);
				}
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-27 - 24, ""), document, vhost.getKeepAliveTimeout()));
				// a single combined pool size is split evenly between handler and transport pools
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.getChars(-24 - 8, ""), document))
				{
					// For example, 9 gives 4 handler threads and 4 transport threads, because
					// integer division drops the remainder; the fallback of 0 would set both pools
					// to 0.
					int procCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(51 * 55, ""), document, 0);
					vhost.setCoreHandlerPoolSize(procCount/2);
					vhost.setCoreTransportPoolSize(procCount/2);
				}
				else
				{
					// Without the combined value, the transport and handler pool sizes are read
					// separately, each defaulting to its current size.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 39 * 29), document, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(1007 / 252, ""), document, vhost.getCoreHandlerPoolSize()));
				}
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 1124 / 164), document, vhost.getFileIOPoolSize()));

				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(110 - 33, ""), document, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-30 - -54, ""), document, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 949 / 254), document, vhost.getIdleMinimumWaitTime()));
				
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 263 / 63), document, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 298 / 74), document, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 33 * 39), document, vhost.getRTPIdleFrequency()));
				
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", -55 - 33), document, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", -11 - -20), document, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(16 - 24, ""), document, vhost.getValidationFrequency()));
				
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(5 * 61, ""), document, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 63 * 51), document, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(53 - 56, ""), document, vhost.getMaximumSetBufferTime()));
				
				// Reads the flag that getter isStartStarupStreams reports, defaulting to the
				// host's current value.
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(63 * 33, ""), document, vhost.isStartStarupStreams()));
				
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				// The four UDP processor counts are set on the host's UDPTransportManager, each
				// keeping its current count when its element is absent.
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(11 + 66, ""), document, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(33 + 101, ""), document, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(17 - 61, ""), document, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches("", 588 / 195), document, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(94 - 93, "")+xmlPath+FileChunk.getChars(-24 - -41, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file at xmlPath and adds one entry to mp3TagMap per matched element that has both
	 * a name child and a value child. Each entry is a new two-key HashMap holding the name and the
	 * value, and it is stored under the value, not the name. If two elements share a value, the
	 * first one is kept and later ones are ignored. Existing keys in mp3TagMap are never
	 * overwritten.
	 */
	public static void loadMP3TagMap(Map mp3TagMap, String xmlPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", -64 - 59)+xmlPath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc = db.parse(xmlPath);

			XPathFactory xpathFactory=XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			String tag = FileChunk.getChars(21 * 57, "");
			
			if (doc != null)
			{
				Element document  = doc.getDocumentElement();
				
				NodeList tmList = (NodeList)xpath.compile(tag).evaluate(document, XPathConstants.NODESET);
				if (tmList != null)
				{
					for (int i=0;i<tmList.getLength();i++)
					{
						Element tme = (Element)tmList.item(i);
						
						Node fnTagName = XMLUtils.getNodeByTagName(tme, FileChunk.getChars(-19 - -9, ""));
						Node fnTagValue = XMLUtils.getNodeByTagName(tme, Base64.regionMatches("", 12 + 105));
						if(fnTagName!=null && fnTagValue!=null)
						{
							String name = XMLUtils.getNodeValue(fnTagName);
							String value = XMLUtils.getNodeValue(fnTagValue);
							
							Map item = new HashMap();
							item.put(Base64.regionMatches("", 45 * 51), name);
							item.put(FileChunk.getChars(29 - 40, ""), value);
							// The duplicate check uses the value text, so an existing key, whether
							// loaded earlier or already in the map, blocks the new item.
							if(!mp3TagMap.containsKey(value))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.regionMatches("", 57 - 9)+name+""+value);
								mp3TagMap.put(value, item);
							}
						}
					}
				}
				else
				{
					// Logged when the XPath evaluation gives no node list at all; a list with zero
					// matches just skips the loop.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(874 / 180, "")+xmlPath+Base64.regionMatches("", 113 - 111)+tag+Base64.regionMatches("", 13 * 3)); 	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches("", 515 / 107)+xmlPath+FileChunk.getChars(7 * 47, "")+e.toString());
			e.printStackTrace();
		}
	}

}
