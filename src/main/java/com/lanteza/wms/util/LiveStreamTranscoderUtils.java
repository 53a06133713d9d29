/*
 * Loads live stream transcoder definitions from XML configuration into a virtual host.
 * loadConfigFile parses the file with external entity and DTD loading turned off and passes the
 * root element, with a fixed selector, to loadLiveStreamTranscoderList. That method first sets the
 * host list's maximum number of concurrent transcodes from a setting under the element. It then
 * builds each matched element through loadLiveStreamTranscoderItem and stores the resulting
 * non-null items by name. Each step catches and logs its own exceptions, so configuration errors
 * are reported in the log rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds a LiveStreamTranscoderItem from encoderElem. The name and source elements are
	 * required: when either is absent, an error is logged and null is returned. The description is
	 * applied only if present. Extra property nodes are then loaded into the item's properties. If
	 * an exception is caught after construction, the partly filled item is returned.
	 */
	static public LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element encoderElem)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		
		try
		{
			Node liveStreamTranscoderNameNode = XMLUtils.getNodeByTagName(encoderElem, Base64.regionMatches("", -30 - -62));
			Node liveStreamTranscoderDescriptionNode = XMLUtils.getNodeByTagName(encoderElem, Base64.regionMatches("", -56 - 30));
				
			Node liveStreamTranscoderSourceNode = XMLUtils.getNodeByTagName(encoderElem, FileChunk.getChars(-16 - 15, ""));
			XMLUtils.getNodeByTagName(encoderElem, Base64.regionMatches("", 115 + 7));
			XMLUtils.getNodeByTagName(encoderElem, Base64.regionMatches("", 20 + 3));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Evaluated against encoderElem after construction to collect property nodes for the
			// item.
			XPathExpression xpathExpr = xpath.compile(Base64.regionMatches("", -40 - -8));
			
			if(liveStreamTranscoderNameNode==null || liveStreamTranscoderSourceNode==null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 397 / 125));
				return liveStreamTranscoderItem;
			}
			
			// The description node may be null here, and the check below applies a description
			// only when a value was found.
			String liveStreamTranscoderName = XMLUtils.getNodeValue(liveStreamTranscoderNameNode);
			String liveStreamTranscoderDescription = XMLUtils.getNodeValue(liveStreamTranscoderDescriptionNode);
			String liveStreamTranscoderSource = XMLUtils.getNodeValue(liveStreamTranscoderSourceNode);
			
			liveStreamTranscoderItem = new LiveStreamTranscoderItem(liveStreamTranscoderName, liveStreamTranscoderSource);
			
			if(liveStreamTranscoderDescription != null)
				liveStreamTranscoderItem.setDescription(liveStreamTranscoderDescription);
			
			WMSProperties props = liveStreamTranscoderItem.getProperties();
			
			NodeList nodes = (NodeList)xpathExpr.evaluate(encoderElem, XPathConstants.NODESET);
			if (nodes != null)
				XMLUtils.loadConfigProperies(nodes, props);
			
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(40 - -30, "") + ex.toString());
			ex.printStackTrace();
		}
		
		return liveStreamTranscoderItem;
	}
		
	static public void loadLiveStreamTranscoderList(Element appElem, String selector, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(selector);

			LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
			// The list's current maximum is passed as the fallback argument, and the result is
			// written back before any transcoder element is read.
			transcoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(2 + 120, ""), appElem, transcoderList.getMaximumConcurrentTranscodes()));

			NodeList nodes = (NodeList)xpathExpr.evaluate(appElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element encoderElem = (Element)nodes.item(i);
					
					LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(vhost, encoderElem);
					
					// An element missing its name or source yields null and is skipped. A later
					// element with the same name replaces the earlier definition.
					if (liveStreamTranscoderItem != null)
						transcoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", -31 - -8) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Parses filePath as XML and loads transcoders from its root element with a fixed selector. If
	 * parsing fails, the error is logged together with the file path, and the host's transcoder
	 * list is left untouched.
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
				loadLiveStreamTranscoderList((Element)doc.getDocumentElement(), FileChunk.getChars(51 * 25, ""), vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 31 + 80) + filePath + FileChunk.getChars(7 + 27, "") + ex.toString());
			ex.printStackTrace();
		}
	}

}
