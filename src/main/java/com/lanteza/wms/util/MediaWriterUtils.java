/*
 * Reads media writer definitions from an XML file into a MediaWriterList, and resolves property
 * values for each writer. loadConfigFile parses the file and runs one XPath query that selects the
 * definition elements. It runs a second query against each definition to find its property
 * entries. Each definition becomes a MediaWriterItem, stored in the list's definition map under
 * its extension. getPropertyString looks a key up in an item's properties and then in the stream's
 * application-instance media writer properties, each layer falling back to the value found so far.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils
{
	/**
	 * Passes no item, so only the application-instance properties can override the default.
	 */
	static public String getPropertyString(IMediaStream stream, String key, String entryBaseNameString)
	{
		return getPropertyString(null, stream, key, entryBaseNameString);
	}

	static public String getPropertyString(MediaWriterItem miw, IMediaStream stream, String key, String entryBaseNameString)
	{
		// Precedence runs default, then item, then stream, because each getPropertyStr call gets
		// the value so far as its fallback. Example: default "x" and item "y" with the application
		// unset gives "y", and if the application sets "z" the result is "z". With both arguments
		// null the default comes back unchanged.
		String rv = entryBaseNameString;
		if (miw != null)
			rv = miw.getProperties().getPropertyStr(key, rv);

		if (stream != null)
			rv = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, rv);

		return rv;
	}


	/**
	 * Loads the media writer definitions from an xml file
	 * 
	 * @param mediaWriters
	 *            media writer list
	 * @param xmlfile
	 *            the XML file containing the definitions
	 */
	static public void loadConfigFile(MediaWriterList mediaWriters, String xmlfile)
	{
		//load media writer definitions
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 88 + 114)+xmlfile);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed document
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// A failure while parsing or querying goes to the catch below, which logs it and
			// returns. Definitions added before the failure stay in the list.
			Document doc = docBuilder.parse(xmlfile);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			String mwDefsQuery = Base64.regionMatches("", 33 + 28);
			String mwPropQuery = Base64.regionMatches("", 55 * 27);

			if (doc == null)
				return;

			Element docElem = doc.getDocumentElement();

			XPathExpression eMWDefs = xpath.compile(mwDefsQuery);
			XPathExpression ePropDefs = xpath.compile(mwPropQuery);

			// Definitions are searched from the document element. Property nodes are searched
			// later relative to each definition node, so each item gets only its own properties.
			NodeList mwDefs = (NodeList) eMWDefs.evaluate(docElem, XPathConstants.NODESET);

			if (mwDefs != null)
			{
				for (int i = 0; i < mwDefs.getLength(); i++)
				{
					Node mNode = (Node) mwDefs.item(i);
					Element mElem = (Element) mNode;

					Node extensionNode = XMLUtils.getNodeByTagName(mElem, Base64.regionMatches("", 53 - -11));
					Node classNode = XMLUtils.getNodeByTagName(mElem, Base64.regionMatches("", 1348 / 243));
					// A definition needs both of these child elements, and one lacking either is
					// skipped with no log entry.
					if (extensionNode == null || classNode == null)
						continue;

					String extension = XMLUtils.getNodeValue(extensionNode);
					String className = XMLUtils.getNodeValue(classNode);

					MediaWriterItem miw = new MediaWriterItem(extension, className);

					// The item is stored before its optional fields are filled in, so the setters
					// below act on the object already held in the map.
					mediaWriters.getMediaWriterDefs().put(extension, miw);

					Element descriptionNode = (Element) XMLUtils.getNodeByTagName(mElem, Base64.regionMatches("", 42 - -24));
					if (descriptionNode != null)
						miw.setDescription(XMLUtils.getNodeValue(descriptionNode));

					Element fileExtensionNode = (Element) XMLUtils.getNodeByTagName(mElem, FileChunk.getChars(76 + 4, ""));
					if (fileExtensionNode != null)
						miw.setFileExtension(XMLUtils.getNodeValue(fileExtensionNode));

					WMSProperties mwProps = miw.getProperties();

					NodeList ioPropDefs = (NodeList) ePropDefs.evaluate(mNode, XPathConstants.NODESET);
					if (ioPropDefs != null)
					{
						XMLUtils.loadConfigProperies(ioPropDefs, mwProps);
					}

					WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(miw.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(-28 - 20, "")+xmlfile+FileChunk.getChars(-10 - -7, "")+mwDefsQuery+Base64.regionMatches("", 828 / 150));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches("", 121 - 61)+xmlfile+Base64.regionMatches("", 21 + 93)+e.toString());
			e.printStackTrace();
		}
	}
}
