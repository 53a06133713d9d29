/*
 * Builds HTTP streamer definitions from XML configuration and supplies small helpers for HTTP
 * streaming sessions. loadConfigFile parses a file with external entity and DTD loading turned off
 * and hands the root element to loadHTTPStreamerList. loadHTTPStreamerList selects elements with
 * an XPath selector, turns each one into an item through loadHTTStreamerItem, stores it by name in
 * the virtual host's streamer definitions and adds the name to the host's order collection. Each
 * loader catches and logs its own exceptions, so a bad file or element does not throw to the
 * caller. The other static methods encode and decode URL text, make random strings, read key
 * files, map session numbers to names and choose an adapter for a request path.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	/**
	 * Reads the child elements of httpElem into a new HTTPStreamerItem. The name and stream source
	 * elements are required: if either is missing, an error is logged and null is returned.
	 * Optional values are applied only when present, so otherwise the item keeps what its
	 * constructor set. If an exception is caught, the method returns null when it happened before
	 * the item was built, and the partly filled item when it happened after.
	 */
	static public HTTPStreamerItem loadHTTStreamerItem(Element httpElem)
	{
		HTTPStreamerItem httpStreamerItem = null;
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(httpElem, Base64.regionMatches("", 23 * 29));
			Node descriptionNode = XMLUtils.getNodeByTagName(httpElem, FileChunk.getChars(20 - 18, ""));
				
			Node streamSourceNode = XMLUtils.getNodeByTagName(httpElem, FileChunk.getChars(28 - -38, ""));
			Node appContextClassNode = XMLUtils.getNodeByTagName(httpElem, Base64.regionMatches("", 23 - 1));
			Node idleFrequencyNode = XMLUtils.getNodeByTagName(httpElem, FileChunk.getChars(27 + 78, ""));
			Node requestFilterNode = XMLUtils.getNodeByTagName(httpElem, FileChunk.getChars(30 + 93, ""));
			Node packetizerNode = XMLUtils.getNodeByTagName(httpElem, FileChunk.getChars(57 - 41, ""));
			Node repeaterNode = XMLUtils.getNodeByTagName(httpElem, FileChunk.getChars(279 / 87, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The expression is compiled here but evaluated only at the end, against httpElem, to
			// gather extra property nodes.
			XPathExpression xpathExpr = xpath.compile(FileChunk.getChars(9 * 15, ""));
			
			if(nameNode==null || streamSourceNode==null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 106 - 60));
				return httpStreamerItem;
			}
			
			// Optional nodes may be null here, and the checks below treat a null value as an
			// absent setting.
			String name = XMLUtils.getNodeValue(nameNode);
			String description = XMLUtils.getNodeValue(descriptionNode);
			String streamSource = XMLUtils.getNodeValue(streamSourceNode);
			String appContextClass = XMLUtils.getNodeValue(appContextClassNode);
			String idleFrequency = XMLUtils.getNodeValue(idleFrequencyNode);
			String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
			String packetizer = XMLUtils.getNodeValue(packetizerNode);
			String repeater = XMLUtils.getNodeValue(repeaterNode);
			
			httpStreamerItem = new HTTPStreamerItem(name, streamSource);
			
			if(appContextClass != null)
				httpStreamerItem.setApplicationContextClass(appContextClass);

			if(description != null)
				httpStreamerItem.setDescription(description);

			if(requestFilter != null)
				httpStreamerItem.setRequestFilter(requestFilter);

			if(packetizer != null)
				httpStreamerItem.setLiveStreamPacketizer(packetizer);
			
			if(repeater != null)
				httpStreamerItem.setLiveStreamRepeater(repeater);
			
			// Text that cannot be parsed leaves freq at -1, and only positive values are applied.
			// For example, "abc" or "0" keeps the item's own idle frequency, while "250" sets it
			// to 250.
			if(idleFrequency != null)
			{
				int freq=-1;
				try{ freq = Integer.parseInt(idleFrequency); }catch(Exception e){}
				if(freq > 0)
					httpStreamerItem.setIdleFrequency(freq);
			}
			
			WMSProperties props = httpStreamerItem.getProperties();
			
			NodeList nodes = (NodeList)xpathExpr.evaluate(httpElem, XPathConstants.NODESET);
			if (nodes != null)
				XMLUtils.loadConfigProperies(nodes, props);
			
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-32 - -62, "") + ex.toString());
			ex.printStackTrace();
		}
		
		return httpStreamerItem;
	}
		
	/**
	 * Evaluates selector relative to appElem and registers each matched element. Any exception
	 * ends the loop through the catch below, so elements before the failing one stay registered
	 * and those after it are not.
	 */
	static public void loadHTTPStreamerList(Element appElem, String selector, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(selector);
			NodeList nodes = (NodeList)xpathExpr.evaluate(appElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element httpElem = (Element)nodes.item(i);
					
					HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem(httpElem);
					
					// A later element with the same name replaces the earlier map entry.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(47 * 61, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Parses filePath as XML and loads streamers from its root element with a fixed selector. A
	 * parse failure is logged together with the path, and nothing is registered.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(filePath);
			
			XMLUtils.newXPathFactory().newXPath();
			    			
			if(doc!=null)
			{
				loadHTTPStreamerList((Element)doc.getDocumentElement(), Base64.regionMatches("", 894 / 152), vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(57 + 53, "") + filePath + FileChunk.getChars(43 * 39, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Alphabet for getRandomString: 26 lowercase letters and 10 digits, 36 characters in all.
	 */
	private static final String RANDOMCHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Indexed by session protocol number. The empty entries at indexes 3 and 4 make
	 * httpSessionProtocolToName fall back to the number's text.
	 */
	private static final String[] PROTOCOLNAMES = {"smoothstreaming", "cupertinostreaming", "sanjosestreaming", "", "", "dvrchunkstreaming"};
	/**
	 * Index 0 also serves as the result for any out-of-range session type.
	 */
	private static final String[] TYPENAMES = {"unknown", "live", "vod", "dvr"};

	/**
	 * URLEncoder produces form encoding, which writes spaces as '+'. A literal '+' in the input is
	 * already written as %2B, so the replace changes only spaces: "a b+c" becomes "a%20b%2Bc".
	 * Null gives null, and on an exception the input is returned unchanged.
	 */
	public static String urlEncode(String str)
	{
		try
		{
			return str == null ? null : URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		}
		catch (Exception e)
		{
			return str;
		}
	}

	/**
	 * Form decoding turns '+' into a space as well as decoding %XX escapes. A malformed escape
	 * such as "100%" throws, and the catch returns the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		try
		{
			return str == null ? null : URLDecoder.decode(str, "UTF-8");
		}
		catch (Exception e)
		{
			return str;
		}
	}

	/**
	 * Each character is drawn independently from the 36-character alphabet with SecureRandom. A
	 * len of 0 yields an empty string; a negative len makes the StringBuffer constructor throw.
	 */
	public static String getRandomString(int len)
	{
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++)
			sb.append(RANDOMCHARS.charAt(random.nextInt(RANDOMCHARS.length())));
		return sb.toString();
	}

	// key file: one "name: value" a line, lines starting with # are comments
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		// Lines are trimmed before the checks, so indented comments are skipped too. pos <= 0
		// drops lines that have no colon or start with one. The split is at the first colon, so
		// "k: a:b" maps "k" to "a:b". A repeated name overwrites the earlier value. On a read
		// error, the entries read so far are still returned.
		Map<String, String> ret = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				int pos = line.indexOf(':');
				if (line.startsWith("#") || pos <= 0)
					continue;
				ret.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("parseEncryptionKeyFile: " + file + ": " + e.toString());
		}
		return ret;
	}

	// key value: hex when it starts with 0x, else Base64
	public static byte[] keyFileStrToBytes(String str)
	{
		try
		{
			// The prefix test ignores case, so "0X1F" is read as hex as well. Any exception,
			// including one from a null argument, yields null.
			str = str.trim();
			if (str.toLowerCase().startsWith("0x"))
				return BufferUtils.decodeHexString(str.substring(2));
			return Base64.decode(str);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		// For example, 1 gives "cupertinostreaming", while 3, -1 and 9 give "3", "-1" and "9".
		return sessionProtocol >= 0 && sessionProtocol < PROTOCOLNAMES.length && PROTOCOLNAMES[sessionProtocol].length() > 0 ? PROTOCOLNAMES[sessionProtocol] : String.valueOf(sessionProtocol);
	}

	public static String httpSessionTypeToName(int sessionType)
	{
		// For example, 2 gives "vod", and 7 or -1 gives "unknown".
		return sessionType >= 0 && sessionType < TYPENAMES.length ? TYPENAMES[sessionType] : TYPENAMES[0];
	}

	/**
	 * Tries the host port's adapter IDs in their iteration order and returns the first adapter
	 * whose canHandle accepts path. IDs with no adapter on the virtual host are skipped, and null
	 * means that no ID list exists or no adapter matched.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String path)
	{
		if (hostPort.getHTTPStreamerAdapterIDs() == null)
			return null;
		for (String id : hostPort.getHTTPStreamerAdapterIDs())
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(id);
			if (adapter != null && adapter.canHandle(path))
				return adapter;
		}
		return null;
	}
}
