/*
 * Reads an XML configuration file and merges each virtual host entry it lists into the shared map
 * of a VHostList. The file is parsed with a DOM builder that has external entity handling turned
 * off, and an XPath expression then selects the host elements from the document root. For each
 * element that has both required children, the map entry for its name is looked up or created
 * under the map's monitor, then reset and refilled, and the list is notified of a create or an
 * update. Any exception stops the remaining elements and is only logged, so callers are never told
 * the load failed.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(13 * 9, "")+configPath);
		
		try
		{
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // do not resolve external entities while reading the configuration
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        // DocumentBuilder.parse(String) takes its argument as a URI; a missing or malformed
	        // file throws here, so nothing from it is applied.
	        Document configDoc = db.parse(configPath);
	
	        XPathFactory xpf = XMLUtils.newXPathFactory();
	        XPath xpfh = xpf.newXPath();
	
	        // The live map owned by vhostList is used, so entries added below are visible to
	        // anything else holding that map.
	        Map<String,VHostItem> vhostMap = vhostList.getVHostMap();
	        if (configDoc != null)
	        {
				Element configElem = configDoc.getDocumentElement();
	            
				XPathExpression exp = xpfh.compile(FileChunk.getChars(67 + 86, ""));
	            // The result is requested as a NODESET, and each node is cast to Element below; a
	            // non-element node would throw ClassCastException into the outer catch and end the
	            // loop.
	            NodeList vhostElemList =  (NodeList) exp.evaluate(configElem, XPathConstants.NODESET);
	            if (vhostElemList != null)
	            {
			        for (int i=0; i < vhostElemList.getLength(); i++)
			        {
			        	Element vhostElem = (Element)vhostElemList.item(i);
	
			        	String name = null;
			        	String configDirectory = null;
			        	String connectionLimit = null;
			        	
			        	// The first two lookups are required and the third is optional; each
			        	// returns a Node that is read as text only after the presence check.
			        	Node nameElem = XMLUtils.getNodeByTagName(vhostElem, FileChunk.getChars(915 / 143, ""));
			        	Node configDirectoryElem = XMLUtils.getNodeByTagName(vhostElem, Base64.regionMatches("", 60 - -34));
			        	Node connectionLimitElem = XMLUtils.getNodeByTagName(vhostElem, FileChunk.getChars(815 / 200, ""));
			        	
			        	// An element lacking either required child is skipped with an error log,
			        	// and later elements are still processed.
			        	if (nameElem != null && configDirectoryElem != null)
			        	{
			        		name = XMLUtils.getNodeValue(nameElem);
			        		configDirectory = XMLUtils.getNodeValue(configDirectoryElem);
	
			        		if (connectionLimitElem != null)
			        			connectionLimit = XMLUtils.getNodeValue(connectionLimitElem);
			
			        		VHostItem vhostItem = null;
				        	boolean isNew = false;
			        		// Holding the map's monitor makes the get and the put one step for any
			        		// other code that locks the same map; the item's fields are then
			        		// filled in outside the lock.
			        		synchronized(vhostMap)
			        		{
			        			vhostItem = vhostMap.get(name);
			        			
			        			if (vhostItem == null)
			        			{
			        				isNew = true;
			        				vhostItem = new VHostItem();
			        				vhostMap.put(name,  vhostItem);
			        			}
			        		}
		        			// The item is reset and refilled on every load, so an existing entry
		        			// is rewritten in place rather than replaced in the map.
		        			if (vhostItem != null)
		        			{
		        				vhostItem.reset();
		        				vhostItem.setVisited(true);
		        				vhostItem.setName(name);
			        			if (connectionLimit != null)
			        				vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));
		
			        			// Environment variable references in the directory text are
			        			// expanded before it is stored.
			        			vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDirectory));
		        				
    		        			// isNew was captured inside the lock, so only the call that
    		        			// inserted the item sends the create notice and all later loads
    		        			// send updates.
    		        			if (isNew)
    		        				vhostList.notifyVHostItemCreate(vhostItem);
    		        			else
    		        				vhostList.notifyVHostItemUpdate(vhostItem);
		        			}
			        			
		        			
		        			WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());		        			        			
			        	}
			        	else
			        	{
			        		WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.regionMatches("", -55 - -51)+configPath+FileChunk.getChars(59 + 8, ""));
			        	}
			        }		
	            }
	        }            
		}
		catch (Exception e)
		{
			// The method never rethrows, so a caller cannot tell a failed load from a successful
			// one.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.regionMatches("", 63 * 13)+configPath+Base64.regionMatches("", -16 - -37)+e.toString());
			e.printStackTrace();
		}
	}
}
