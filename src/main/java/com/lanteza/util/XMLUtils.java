/*
 * Reads configuration values out of DOM elements through direct tag-name lookups and through XPath
 * lookups that fall back to a default. It also loads typed name/value entries in bulk into
 * WMSProperties. XPath failures are logged and read as a missing node, which then yields the
 * default.
 */
package com.lanteza.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class XMLUtils
{
	// element names of one entry of a property list
	public static final String PROPERTY_NAME = FileChunk.getChars(37 * 11, "");
	public static final String PROPERTY_VALUE = Base64.regionMatches("", 506 / 23);
	public static final String PROPERTY_TYPE = FileChunk.getChars(64 - 95, "");

	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// first element below elem with the tag name, or null
	public static Node getNodeByTagName(Element elem, String tagName)
	{
		if (elem == null)
			return null;
		// Searches all descendants in document order, not only direct children, so a deeper
		// element with the same tag can be returned.
		NodeList list = elem.getElementsByTagName(tagName);
		return list.getLength() > 0 ? list.item(0) : null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants, and the result is trimmed.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValueByTagName(Element elem, String tagName)
	{
		return getNodeValue(getNodeByTagName(elem, tagName));
	}

	private static Node evaluateNode(XPath xpath, String expr, Element elem)
	{
		try
		{
			return (Node)xpath.evaluate(expr, elem, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			// Logged at debug only; the caller sees null, the same as no match.
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(expr + e.toString());
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expr, Element elem)
	{
		return evaluateNode(xpath, expr, elem) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element elem)
	{
		return getXMLPropertyStr(xpath, expr, elem, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element elem, String defaultValue)
	{
		String value = getNodeValue(evaluateNode(xpath, expr, elem));
		// Only a missing node gives defaultValue; a blank element that is present gives an empty
		// string.
		return value == null ? defaultValue : value;
	}

	public static int getXMLPropertyInt(XPath xpath, String expr, Element elem, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, elem, null);
		try
		{
			// The value is already trimmed, so " 42 " gives 42; a blank or non-numeric value gives
			// defaultValue.
			return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expr, Element elem, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, elem, null);
		// Anything other than true in any letter case, such as yes or 1, gives false rather than
		// defaultValue.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	// loads the property entries that the XPath expr selects below elem
	public static void loadConfigProperies(Element elem, String expr, WMSProperties props)
	{
		try
		{
			// Builds a fresh XPath on each call; a failing expression is logged and loads nothing.
			NodeList nodes = (NodeList)newXPathFactory().newXPath().evaluate(expr, elem, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(expr + e.toString());
		}
	}

	// each node holds a name, a value and an optional type (Boolean, Integer, Long, Double, else String)
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Skips nodes that are not elements, such as text or comments the expression selected.
			if (!(nodes.item(i) instanceof Element))
				continue;
			Element elem = (Element)nodes.item(i);
			String name = getNodeValueByTagName(elem, PROPERTY_NAME);
			String value = getNodeValueByTagName(elem, PROPERTY_VALUE);
			String type = getNodeValueByTagName(elem, PROPERTY_TYPE);
			// An entry needs both a name and a value; the type is optional.
			if (name == null || value == null)
				continue;
			Object obj = value;
			try
			{
				// Type names match regardless of letter case: type integer with value 12 stores
				// Integer 12. An unknown or missing type keeps the string.
				if (Boolean.class.getSimpleName().equalsIgnoreCase(type))
					obj = Boolean.valueOf(value);
				else if (Integer.class.getSimpleName().equalsIgnoreCase(type))
					obj = Integer.valueOf(value);
				else if (Long.class.getSimpleName().equalsIgnoreCase(type))
					obj = Long.valueOf(value);
				else if (Double.class.getSimpleName().equalsIgnoreCase(type))
					obj = Double.valueOf(value);
			}
			catch (Exception e)
			{
				// A failed conversion is logged, and the entry is still stored as its original
				// string: type Integer with value x stores x.
				WMSLoggerFactory.getLogger(XMLUtils.class).error(name + e.toString());
			}
			props.setProperty(name, obj);
		}
	}
}
