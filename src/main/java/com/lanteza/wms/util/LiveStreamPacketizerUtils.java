/*
 * Loads live stream packetizer definitions from XML configuration into a virtual host.
 * loadConfigFile parses the file with external entity and DTD loading turned off and passes the
 * root element, with a fixed selector, to loadLiveStreamPacketizerList. That method evaluates the
 * selector, builds an item for each matched element through loadLiveStreamPacketizerItem and
 * stores it by name in the host's packetizer definitions. Each step catches and logs its own
 * exceptions, so configuration errors are reported in the log rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Every log call in this class uses this class as its logger key.
	 */
	private static final Class<LiveStreamPacketizerUtils> loggerClass = LiveStreamPacketizerUtils.class;
	
	/**
	 * Builds a LiveStreamPacketizerItem from the child elements of liveStreamPacketizerElem. The
	 * name and source elements are required: when either is absent, an error is logged and null is
	 * returned. The player class, receiver class, repeater and description values are applied only
	 * when their elements are present. If an exception is caught after construction, the partly
	 * filled item is returned rather than null.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element liveStreamPacketizerElem)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		
		try
		{
			Node liveStreamPacketizerNameNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElem, Base64.regionMatches("", -2 - -10));
			Node liveStreamPacketizerDescriptionNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElem, Base64.regionMatches("", 17 - -5));
			Node liveStreamPacketizerSourceNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElem, FileChunk.getChars(33 * 9, ""));
			Node LiveRepeaterNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElem, FileChunk.getChars(37 * 29, ""));
			Node liveRepeaterPlayerClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElem, Base64.regionMatches("", 83 + 36));
			Node liveRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElem, Base64.regionMatches("", 582 / 168));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Compiled before the required-element check but evaluated only at the end, against
			// the same element, to collect extra property nodes into the item.
			XPathExpression xpathExpr = xpath.compile(FileChunk.getChars(1220 / 199, ""));
			
			if(liveStreamPacketizerNameNode==null || liveStreamPacketizerSourceNode==null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-38 - -12, ""));
				return liveStreamPacketizerItem;
			}
			
			// Optional nodes may be null here, and each setter below runs only when its value is
			// non-null.
			String liveStreamPacketizerName = XMLUtils.getNodeValue(liveStreamPacketizerNameNode);
			String liveStreamPacketizerDescription = XMLUtils.getNodeValue(liveStreamPacketizerDescriptionNode);
			String liveStreamPacketizerSource = XMLUtils.getNodeValue(liveStreamPacketizerSourceNode);
			String liveRepeater = XMLUtils.getNodeValue(LiveRepeaterNode);
			String liveRepeaterPlayerClass = XMLUtils.getNodeValue(liveRepeaterPlayerClassNode);
			String liveRepeaterReceiverClass = XMLUtils.getNodeValue(liveRepeaterReceiverClassNode);
			
			liveStreamPacketizerItem = new LiveStreamPacketizerItem(liveStreamPacketizerName, liveStreamPacketizerSource);
			
			if(liveRepeaterPlayerClass != null)
				liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);

			if(liveRepeaterReceiverClass != null)
				liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
			
			if(liveRepeater != null)
				liveStreamPacketizerItem.setRepeater(liveRepeater.toLowerCase().startsWith("") || liveRepeater.toLowerCase().startsWith(""));
			
			if(liveStreamPacketizerDescription != null)
				liveStreamPacketizerItem.setDescription(liveStreamPacketizerDescription);
			
			// The item's own WMSProperties object is filled in place, so the properties stay with
			// the item after it is returned.
			WMSProperties props = liveStreamPacketizerItem.getProperties();
			
			NodeList nodes = (NodeList)xpathExpr.evaluate(liveStreamPacketizerElem, XPathConstants.NODESET);
			if (nodes != null)
				XMLUtils.loadConfigProperies(nodes, props);
			
			WMSLoggerFactory.getLogger(loggerClass).debug(liveStreamPacketizerItem.toString());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 21 * 11) + ex.toString());
			ex.printStackTrace();
		}
		
		return liveStreamPacketizerItem;
	}
		
	/**
	 * Evaluates selector relative to appElem and stores an item for each matched element, keyed by
	 * its name. Any exception ends the loop through the catch below, so elements before the
	 * failing one stay stored and those after it are not.
	 */
	public static void loadLiveStreamPacketizerList(Element appElem, String selector, IVHost vhost)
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
					Element livePacketizerElem = (Element)nodes.item(i);
					
					LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem(livePacketizerElem);
					
 					// A later element with the same name replaces the earlier definition in the
 					// map.
 					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(635 / 118, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Parses filePath as XML and loads packetizers from its root element with a fixed selector. If
	 * parsing fails, the error is logged together with the file path, and the host's definitions
	 * are left as they were.
	 */
	static public void loadConfigFile(IVHost vhost, String filePath)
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
				loadLiveStreamPacketizerList((Element)doc.getDocumentElement(), FileChunk.getChars(66 + 47, ""), vhost);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 17 * 25) + filePath + FileChunk.getChars(669 / 99, "") + ex.toString());
			ex.printStackTrace();
		}
	}

}
