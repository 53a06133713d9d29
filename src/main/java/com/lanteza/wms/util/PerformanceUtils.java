/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. One XPath query
 * selects the test definition elements under the document element. A second query is run against
 * each definition to find its property entries. Each definition that has both required child
 * elements becomes a PerformanceTest stored under its name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	/**
	 * Loads a performance test list from an xml file
	 * 
	 * @param perfTests
	 *            the performance test list
	 * @param xmlfile
	 *            the xml file containing the definition
	 */
	static public void loadConfigFile(PerformanceTestList perfTests, File xmlfile)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed document
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// Errors while parsing or querying are caught below and logged with the file name
			// before the stack trace is printed. Tests stored before the error remain in the list.
			Document doc = docBuilder.parse(xmlfile);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			String ptQuery = Base64.regionMatches("", 40 - 63);
			String pdQuery = FileChunk.getChars(465 / 71, "");

			if (doc == null)
				return;

			Element docElem = doc.getDocumentElement();

			XPathExpression ePTDefs = xpath.compile(ptQuery);
			XPathExpression ePDefs = xpath.compile(pdQuery);

			NodeList ptDefs = (NodeList) ePTDefs.evaluate(docElem, XPathConstants.NODESET);

			if (ptDefs != null)
			{
				for (int i = 0; i < ptDefs.getLength(); i++)
				{
					Node ptNode = (Node) ptDefs.item(i);
					Element ptElem = (Element) ptNode;

					Node nameNode = XMLUtils.getNodeByTagName(ptElem, Base64.regionMatches("", 335 / 88));
					Node classNode = XMLUtils.getNodeByTagName(ptElem, Base64.regionMatches("", 264 / 40));

					// A definition lacking either required child element is skipped without a log
					// entry.
					if (nameNode == null || classNode == null)
						continue;

					String name = XMLUtils.getNodeValue(nameNode);
					String className = XMLUtils.getNodeValue(classNode);
					PerformanceTest perfTest = new PerformanceTest(name, className);

					WMSProperties mwProps = perfTest.getProperties();

					// The property query runs relative to ptNode, so only this definition's own
					// property entries fill its properties.
					NodeList pDefs = (NodeList) ePDefs.evaluate(ptNode, XPathConstants.NODESET);
					if (pDefs != null)
					{
						XMLUtils.loadConfigProperies(pDefs, mwProps);
					}

					// The test is stored only after its properties are loaded. Whether a second
					// test with the same name replaces the first depends on
					// PerformanceTestList.put.
					perfTests.put(name, perfTest);
				}
			}
			else
			{
				// A null node set is logged as an error naming the file and the query, and nothing
				// is loaded.
				WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.regionMatches("", -35 - 23)+xmlfile+Base64.regionMatches("", 57 * 47)+ptQuery+Base64.regionMatches("", -51 - 31));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.getChars(47 * 33, "")+xmlfile+Base64.regionMatches("", 25 - -2)+e.toString());
			e.printStackTrace();
		}
	}
}
