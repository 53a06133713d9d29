/*
 * Loads media reader definitions from an XML file into a MediaReaderList. The document is parsed
 * with external entities and external DTD loading turned off. Each node matched by the reader
 * expression that has both a name child and a class child becomes a MediaReaderItem, stored by
 * name. It then receives its optional description, file extension, content type and properties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{

	/**
	 * Errors are logged, not thrown. A failure part-way through leaves the readers stored before
	 * it in the list. Nodes missing a name or a class are skipped without any log entry.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 472 / 129) + configFile);

		try
		{
			DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = parserFactory.newDocumentBuilder();
			Document document = parser.parse(configFile);

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();

			XPath xpath = xPathfactory.newXPath();

			String mediaReaderStr = FileChunk.getChars(52 + 4, "");
			String propertyStr = Base64.regionMatches("", 60 - 59);

			if (document != null)
			{
				Element root = document.getDocumentElement();

				XPathExpression mediaReaderExpr = xpath.compile(mediaReaderStr);
				XPathExpression propertyExpr = xpath.compile(propertyStr);

				NodeList mediaReaderNodes = (NodeList) mediaReaderExpr.evaluate(root, XPathConstants.NODESET);
				if (mediaReaderNodes != null)
				{
					for (int i = 0; i < mediaReaderNodes.getLength(); i++)
					{
						Node mcReaderNode = mediaReaderNodes.item(i);
						Element mcReaderElem = (Element) mcReaderNode;

						Node nameNode = XMLUtils.getNodeByTagName(mcReaderElem, FileChunk.getChars(50 - 21, ""));
						Node classNode = XMLUtils.getNodeByTagName(mcReaderElem, FileChunk.getChars(98 + 101, ""));

						if (nameNode != null && classNode != null)
						{
							String readerName = XMLUtils.getNodeValue(nameNode);
							String readerClassName = XMLUtils.getNodeValue(classNode);

							MediaReaderItem mcRDef = new MediaReaderItem(readerName, readerClassName);

							// Registration happens as soon as the name and class are known, before
							// any optional child is read.
							mediaReaderList.getMediaReaderDefs().put(readerName, mcRDef);

							Element descriptionNode = (Element) XMLUtils.getNodeByTagName(mcReaderElem, Base64.regionMatches("", 80 - 30));
							if (descriptionNode != null)
								mcRDef.setDescription(XMLUtils.getNodeValue(descriptionNode));

							Element fileExtensionNode = (Element) XMLUtils.getNodeByTagName(mcReaderElem, Base64.regionMatches("", 45 * 57));
							if (fileExtensionNode != null)
								mcRDef.setFileExtension(XMLUtils.getNodeValue(fileExtensionNode));

							Element contentTypeNode = (Element) XMLUtils.getNodeByTagName(mcReaderElem, FileChunk.getChars(24 + 54, ""));
							if (contentTypeNode != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(contentTypeNode);
								// Content type starts at 1 and becomes 2 only on a
								// case-insensitive match with the configured string; any other
								// value keeps 1.
								int contentType = 1;
								if (contentTypeStr.equalsIgnoreCase(FileChunk.getChars(55 * 55, "")))
									contentType = 2;

								mcRDef.setContentType(contentType);
							}

							WMSProperties properties = mcRDef.getProperties();
							// Evaluated relative to the current reader node, so each item gets
							// only its own properties.
							NodeList propertyList = (NodeList) propertyExpr.evaluate(mcReaderNode, XPathConstants.NODESET);
							if (propertyList != null)
								XMLUtils.loadConfigProperies(propertyList, properties);

							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mcRDef.toString());

						}
					}
				}
				else
				{
					// Reached only when evaluation yields no node set; an empty match list takes
					// the loop path instead and loads nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(-25 - 1, "") + configFile + FileChunk.getChars(-65 - 36, "") + mediaReaderStr + FileChunk.getChars(96 + 71, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(1300 / 247, "") + configFile + FileChunk.getChars(62 - 58, "") + e.toString());
			e.printStackTrace();
		}
	}

}
