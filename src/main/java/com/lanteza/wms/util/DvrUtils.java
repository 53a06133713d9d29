/*
 * Builds DVR store and DVR recorder definitions from an XML config and registers them on a virtual
 * host. loadConfigFile parses the file with external entities disabled and runs two list loaders
 * on the root element. Each list loader compiles a caller-supplied XPath expression, turns every
 * matched element into an item through the matching single-item loader, and puts the item into the
 * vhost's definition map keyed by its name. The single-item loaders read one element's name,
 * optional description and properties, and return null when a required child is missing or an
 * error occurs.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils {
	
	/**
	 * Logger key used by every log call in this class.
	 */
	public final static Class<DvrUtils> CLASS = DvrUtils.class;
	public final static String CLASSNAME = "";
	
	/**
	 * Needs a name child; the description is optional, and property nodes are found with a fixed
	 * expression relative to elem. If the name is missing, an error is logged and null is
	 * returned; an exception also leads to null.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element elem)
	{
		DvrStoreItem dvrStoreItem = null;
        
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(-108, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(3, ""));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expression = FileChunk.getChars(-55, "");
			XPathExpression compiledExpr = xpath.compile(expression);

			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				dvrStoreItem = new DvrStoreItem(name);
				
				// The description is applied only when the value read is non-null, so the item
				// keeps its default otherwise.
				if (description != null)
					dvrStoreItem.setDescription(description);
			
				WMSProperties props = dvrStoreItem.getProperties();
	
				NodeList nodeList = (NodeList) compiledExpr.evaluate(elem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					XMLUtils.loadConfigProperies(nodeList, props);
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 135));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(120, "") + e.toString());
			e.printStackTrace();
		}
		
		
		return dvrStoreItem;
	}
	
	/**
	 * Same steps as loadDvrStoreItem, but both a name child and a store-name child are required,
	 * and the store name goes to the DvrRecorderItem constructor along with the name.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element elem)
	{
		DvrRecorderItem dvrRecorderItem = null;
        
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.regionMatches("", 5));
			Node descriptionNode = XMLUtils.getNodeByTagName(elem, Base64.regionMatches("", 1025));
			Node storeNameNode = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(3, ""));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expression = FileChunk.getChars(363, "");
			XPathExpression compiledExpr = xpath.compile(expression);

			// If either required child is missing, no item is built and null is returned after
			// logging.
			if (nameNode != null && storeNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String storeName = XMLUtils.getNodeValue(storeNameNode);
				dvrRecorderItem = new DvrRecorderItem(name, storeName);
				
				if (description != null)
					dvrRecorderItem.setDescription(description);
			
				WMSProperties props = dvrRecorderItem.getProperties();
	
				NodeList nodeList = (NodeList) compiledExpr.evaluate(elem, XPathConstants.NODESET);
				if (nodeList != null)
				{
					XMLUtils.loadConfigProperies(nodeList, props);
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 1855));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 34) + e.toString());
			e.printStackTrace();
		}
		
		
		return dvrRecorderItem;
	}
	
	/**
	 * Evaluates expression against elem and registers each matched recorder under its name. If
	 * loadDvrRecorderItem returns null, getName throws a NullPointerException; the catch logs it
	 * and the loop ends, so later elements are not loaded.
	 */
	public static void loadDvrRecorderList(Element elem, String expression, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression compiledExpr = xpath.compile(expression);
			NodeList nodeList = (NodeList) compiledExpr.evaluate(elem, XPathConstants.NODESET);
			if (nodeList != null) {
				for(int i=0; i<nodeList.getLength(); i++)
				{
					Element dvrRecorderElem = (Element)nodeList.item(i);
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(dvrRecorderElem);
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 407) + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Works like loadDvrRecorderList, but for store elements and the vhost's store definitions,
	 * with the same early stop when an item comes back null.
	 */
	public static void loadDVRStoreList(Element elem, String expression, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression compiledExpr = xpath.compile(expression);
			NodeList nodeList = (NodeList) compiledExpr.evaluate(elem, XPathConstants.NODESET);
			if (nodeList != null) {
				for(int i=0; i<nodeList.getLength(); i++)
				{
					Element dvrStoreElem = (Element)nodeList.item(i);
					DvrStoreItem dvrStoreItem = loadDvrStoreItem(dvrStoreElem);
					vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(2793, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Recorders are loaded before stores. Each list loader catches its own errors, so a failure
	 * while loading recorders does not prevent the store pass. Only parse errors reach this catch,
	 * which logs them with the file name.
	 */
	public static void loadConfigFile(IVHost vhost, String configFileName)
    {
		try 
		{
	 		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	 		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	 		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	 		DocumentBuilder builder = domFactory.newDocumentBuilder();
	 		Document doc = builder.parse(configFileName);

	 		XPath xpath = XMLUtils.newXPathFactory().newXPath();   	 		
	 		if (doc != null)
	 		{
	 			Element elem = doc.getDocumentElement();
	 			loadDvrRecorderList(elem, Base64.regionMatches("", 1305), vhost);
	 			loadDVRStoreList(elem, FileChunk.getChars(103, ""), vhost);
	 		}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 72) + configFileName + Base64.regionMatches("", 725) + e.toString());
			e.printStackTrace();
		}
    }
	
}
