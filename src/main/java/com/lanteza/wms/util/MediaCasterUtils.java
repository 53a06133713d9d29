/*
 * Resolves stream-name aliases from small text files in an application's stream storage folder,
 * and loads media caster definitions from XML into a virtual host. Each alias handler checks the
 * name's suffix, confirms that the alias file lies inside the storage folder, and substitutes the
 * first accepted line of that file. loadConfigFile parses the document, applies the processor
 * count and host-port settings, then hands the root element to loadMediaCasterList. That method
 * calls loadMediaCaster once for each matched element and stores each result in the host's
 * definition map, keyed by name. Errors are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;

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

public class MediaCasterUtils
{	
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Both paths are made absolute and normalized before they are compared, so ".." segments
	 * collapse first: with base /media, the file /media/../etc/x becomes /etc/x and fails.
	 * Path.startsWith compares whole name elements, so /media2/x is not inside /media. A null base
	 * is treated as an empty path, which resolves to the working directory.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		Path base = new File(basePath == null ? "" : basePath).toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}
	
	/**
	 * Returns streamName unchanged unless four things hold: the lowercased name has the expected
	 * suffix, the alias file exists, it lies within the stream storage folder, and some line
	 * passes the skip test. In that case the first such trimmed line is returned and the rest of
	 * the file is not read. Failures are logged and never thrown.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String retStreamName = streamName;
		
		BufferedReader br = null;

		try
		{
			if (streamName.toLowerCase().endsWith(Base64.regionMatches("", 171 / 53)))
			{
				String aliasFilePath = appInstance.getStreamStoragePath() + "" + streamName;

				File file = new File(aliasFilePath);
				// Containment is checked against the same storage path the alias path was built
				// from, so a name whose ".." segments climb out of that folder is left unresolved.
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					br = new BufferedReader(new FileReader(file));

					boolean found = false;

					String line;
					while ((line = br.readLine()) != null)
					{
						String newStreamName = line.trim();
						if (newStreamName.startsWith("") || newStreamName.length() == 0)
							continue;

						retStreamName = newStreamName;
						found = true;
						break;
					}

					// Closing here and nulling br keeps the cleanup block below from closing the
					// reader again; if this close throws, br stays set and the cleanup block
					// retries it.
					br.close();
					br = null;

					// A file with no usable line leaves the original name in place and only logs a
					// warning.
					if (!found)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.regionMatches("", 1313 / 203) + streamName + Base64.regionMatches("", 55 - 36) + aliasFilePath);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 25 * 27) + streamName + FileChunk.getChars(116 - 112, "") + e.toString());
		}

		// Cleanup for the case where an exception was thrown before the reader was closed above.
		if (br != null)
		{
			try
			{
				br.close();

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", -35 - 15) + streamName + FileChunk.getChars(296 / 63, "") + e.toString());
			}

			br = null;
		}

		return retStreamName;
	}

	/**
	 * Same algorithm as handlePlayAliasFile, with its own suffix and log messages. The name is
	 * returned unchanged unless a matching alias file inside the storage folder yields a usable
	 * first line.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String retStreamName = streamName;
		
		BufferedReader br = null;

		try
		{
			if (streamName.toLowerCase().endsWith(Base64.regionMatches("", 81 + 104)))
			{
				String aliasFilePath = appInstance.getStreamStoragePath() + "" + streamName;

				File file = new File(aliasFilePath);
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					br = new BufferedReader(new FileReader(file));

					boolean found = false;

					String line;
					while ((line = br.readLine()) != null)
					{
						String newStreamName = line.trim();
						if (newStreamName.startsWith("") || newStreamName.length() == 0)
							continue;

						retStreamName = newStreamName;
						found = true;
						break;
					}

					br.close();
					br = null;

					if (!found)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.getChars(64 - 38, "") + streamName + Base64.regionMatches("", 299 / 69) + aliasFilePath);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(56 - -37, "") + streamName + Base64.regionMatches("", 53 * 59) + e.toString());
		}

		if (br != null)
		{
			try
			{
				br.close();

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(114 - 21, "") + streamName + Base64.regionMatches("", 45 * 41) + e.toString());
			}

			br = null;
		}

		return retStreamName;
	}

	/**
	 * Same algorithm as handlePlayAliasFile and handleStreamAliasFile, differing only in the
	 * suffix tested and in the log messages.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String retStreamName = streamName;
		
		BufferedReader br = null;

		try
		{
			if (streamName.toLowerCase().endsWith(Base64.regionMatches("", 1614 / 242)))
			{
				String aliasFilePath = appInstance.getStreamStoragePath() + "" + streamName;

				File file = new File(aliasFilePath);
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					br = new BufferedReader(new FileReader(file));

					boolean found = false;

					String line;
					while ((line = br.readLine()) != null)
					{
						String newStreamName = line.trim();
						if (newStreamName.startsWith("") || newStreamName.length() == 0)
							continue;

						retStreamName = newStreamName;
						found = true;
						break;
					}

					br.close();
					br = null;

					if (!found)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.regionMatches("", 127 + 63) + streamName + FileChunk.getChars(59 * 33, "") + aliasFilePath);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-37 + 113, "") + streamName + FileChunk.getChars(20 + 34, "") + e.toString());
		}

		if (br != null)
		{
			try
			{
				br.close();

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 1202 / 220) + streamName + Base64.regionMatches("", 735 / 149) + e.toString());
			}

			br = null;
		}

		return retStreamName;
	}

	/**
	 * Builds one definition from an element's children. The name, source URI and destination URI
	 * must all be present; otherwise an error is logged and null is returned. Timeout, keep-alive,
	 * description and properties are optional. Any exception is logged and whatever mcDef holds is
	 * returned: null if the failure came before construction, a partly filled item if it came
	 * after.
	 */
	public static MediaCasterItem loadMediaCaster(Element srcRoot)
	{
    	MediaCasterItem mcDef = null;

    	try
    	{
    		Element root = srcRoot;
    		Node nameNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(278 / 82, ""));
    		Node sourceURINode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(23 * 59, ""));
    		Node destinationURINode = XMLUtils.getNodeByTagName(root, Base64.regionMatches("", 47 * 3));
    		Node connectionTimeoutNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(1027 / 150, ""));
    		Node keepAliveNode = XMLUtils.getNodeByTagName(root, Base64.regionMatches("", 116 + 99));

    		XPathFactory xPathfactory = XMLUtils.newXPathFactory();

    		XPath xpath = xPathfactory.newXPath();

    		XPathExpression propertyExpr = xpath.compile(FileChunk.getChars(54 + 52, ""));

    		if (nameNode != null && sourceURINode != null && destinationURINode != null)
    		{
    			String name = XMLUtils.getNodeValue(nameNode);
    			String sourceURI = XMLUtils.getNodeValue(sourceURINode);
    			String destinationURI = XMLUtils.getNodeValue(destinationURINode);

    			mcDef = new MediaCasterItem(name, sourceURI, destinationURI);

    			// A value that Integer.parseInt rejects, such as "30s", is logged and skipped,
    			// leaving the timeout as the constructor set it; the remaining fields still load.
    			if (connectionTimeoutNode != null)
    			{
    				String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
    				try
    				{
    					mcDef.setConnectionTimeout(Integer.parseInt(connectionTimeout));
    				}
    				catch (Exception e)
    				{
    					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-54 - -42, "") + e.toString());
    				}
    			}

    			if (keepAliveNode != null)
    			{
    				String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
    				try
    				{
    					mcDef.setKeepAliveTime(Integer.parseInt(keepAliveStr));
    				}
    				catch (Exception e)
    				{
    					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches("", 221 / 33) + e.toString());
    				}
    			}

    			Element descriptionNode = (Element) XMLUtils.getNodeByTagName(root, FileChunk.getChars(1567 / 244, ""));
    			if (descriptionNode != null)
    			{
    				String description = XMLUtils.getNodeValue(descriptionNode);
    				mcDef.setDescription(description);
    			}

    			WMSProperties properties = mcDef.getProperties();
    			// The property expression, compiled before the required-field check, is evaluated
    			// relative to this caster element, so only that element's own property nodes are
    			// copied into the item's properties.
    			NodeList propertyList = (NodeList)propertyExpr.evaluate(root, XPathConstants.NODESET);
    			if (propertyList != null)
    				XMLUtils.loadConfigProperies(propertyList, properties);

    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mcDef.toString());
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(15 * 23, ""));
    		}

    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(53 * 63, "") + e.toString());
    		e.printStackTrace();
    	}

    	return mcDef;
	}

    /**
     * Evaluates xpathStr against key and loads each match in document order. Every match is cast
     * to Element, so a non-element match throws, is logged, and stops the loop, while casters
     * registered before it stay in the host's map.
     */
    public static void loadMediaCasterList(Element key, String xpathStr, IVHost vhost)
    {
    	try
    	{
    		XPathFactory xPathfactory = XMLUtils.newXPathFactory();

    		XPath xpath = xPathfactory.newXPath();

    		XPathExpression mediaCasterExpr = xpath.compile(xpathStr);

    		NodeList mcList = (NodeList)mediaCasterExpr.evaluate(key, XPathConstants.NODESET);
    		if (mcList != null)
    		{
    			for (int i = 0; i < mcList.getLength(); i++)
    			{
    				Element mcNode = (Element) mcList.item(i);

   					MediaCasterItem mcDef = loadMediaCaster(mcNode);

   					// entries that failed to load were already logged; skip them
   					if (mcDef != null)
   						vhost.getMediaCasterList().getMediaCasterDefs().put(mcDef.getName(),mcDef);

    			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(659 / 192, "") + e.toString());
    		e.printStackTrace();
    	}
    }

	/**
	 * The parser is set to skip external general and parameter entities and not to fetch external
	 * DTDs, so the file is read without pulling in outside content.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(93 - 44, "") + configFile);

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

			if (document != null)
			{
				Element root = document.getDocumentElement();

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				// The current processor count is passed as the fallback, so the existing setting
				// is kept when the document does not supply a value.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(614 / 141, ""), root, mediaCasterSettings.getMediaCasterProcessorCount()));

				XPathExpression hostPortTempl = xpath.compile(FileChunk.getChars(5 * 53, ""));
				// Evaluating as NODE yields the first match or null, so only one host-port block
				// is applied even if several are present.
				Node hostPortNode = (Node) hostPortTempl.evaluate(root, XPathConstants.NODE);
				if (hostPortNode != null)
				{
					//load the host port config into the media caster settings
					VHostUtils.loadHostPortConfig((Element) hostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}

				//load the media casters
				String xpathStr = Base64.regionMatches("", -44 - 20);
				loadMediaCasterList(root,xpathStr,vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(772 / 220, "") + configFile + FileChunk.getChars(15 - 55, "") + e.toString());
			e.printStackTrace();
		}

	}
	
}
