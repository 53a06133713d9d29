/*
 * Loads debug-server settings from an XML file. The file is parsed with external entities
 * disabled, one XPath expression selects property nodes under the root element, and
 * XMLUtils.loadConfigProperies writes them into the properties object returned by the DebugServer.
 * Failures are logged and swallowed, so nothing is returned or thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils {

	public static void loadConfigFile(DebugServer dbgSvr, File configFile)
	{
   	 	try 
		{
   	 		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
   	 		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
   	 		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   	 		DocumentBuilder builder = domFactory.newDocumentBuilder();
   	 		// Any exception from parsing, compiling or evaluating goes to the catch below, which
   	 		// reports the file and the error.
   	 		Document doc = builder.parse(configFile);
   	 		XPath xpath = XMLUtils.newXPathFactory().newXPath();
   	 		String expression = null;
   	 		
   	 		if (doc != null)
   	 		{
   	 			Element elem = doc.getDocumentElement();
   	 			
   	 			expression = Base64.regionMatches("", 1305);
   	 			XPathExpression expr = xpath.compile(expression);
   	 			WMSProperties props = dbgSvr.getProperties();

   	 			NodeList nodeList = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
   	 			// Properties are loaded only when the evaluation yields a node list; the
   	 			// expression is evaluated relative to the root element.
   	 			if (nodeList != null)
   	 			{
   	 				XMLUtils.loadConfigProperies(nodeList, props);
   	 			}
   	 		}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.regionMatches("", 163) + configFile + FileChunk.getChars(16, "") + e.toString());
			e.printStackTrace();
		}		
   }
   
    
}
