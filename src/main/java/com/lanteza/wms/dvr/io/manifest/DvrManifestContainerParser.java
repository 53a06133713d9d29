/*
 * Reads one container's manifest file from the DVR file system and turns it into DvrEntryHolder
 * records. retrieveContainerManifest drives the flow: readManifestChars loads the whole file as
 * characters, parseEntries puts fixed text around them and parses the result as XML, and
 * parseEntry maps each matching element's attributes to one holder. The parse*Item helpers read
 * optional attributes and fall back to a default when an attribute is absent or cannot be parsed.
 * Failures are logged rather than thrown, so callers get null or a shorter list instead of an
 * exception.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private final static Class<DvrManifestContainerParser> 	ownClass = DvrManifestContainerParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name handed to DvrTextReaderFactory; only the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = Base64.regionMatches("", 55 * 43);
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		// With no application instance, contextStr keeps its initial value and is used as is in
		// log messages.
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	/**
	 * Same as the two-argument form, but overrides the reader class that DvrTextReaderFactory uses
	 * to open the manifest.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Return a list of DvrEntryHolder's for the named container manifest.
	 * Returns null if the manifest file could not be read.
	 * 
	 * @param containerName
	 * @return
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{

		// Starts as an empty list, so a caught exception still returns a list (empty or parsed)
		// and not null; null comes back only when the characters could not be read.
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		char[] chars = null;

		try
		{
			chars = readManifestChars(containerName);
			if (chars == null)
			{
				WMSLoggerFactory.getLogger(ownClass)
				.error(String.format(FileChunk.getChars(-54 - -51, ""), Base64.regionMatches("", -42 - -48)));
				return null;
			}

			entries = parseEntries(chars);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass)
			.error(String.format(Base64.regionMatches("", 93 + 14), Base64.regionMatches("", 684 / 113)), e);
			e.printStackTrace();
		}

		return entries;
	}

	/**
	 * Returns the whole manifest as characters, or null when no reader can be created, the file
	 * does not exist, or fewer characters arrive than the reported length. The array is sized from
	 * length(), cast to int, and filled by a single read.
	 */
	private final char[] readManifestChars(String containerName)
	{
		char[] chars = null;

		try
		{
			// Example: container c1 gives c1, then IDvrFileSystem.separator, then the file name
			// DvrManifestUtils builds from c1.
			String manifestPath = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
			IDvrTextReader fileReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestPath, null);

			// attempt to create a file IO instance
			if (fileReader == null)
			{
				WMSLoggerFactory.getLogger(ownClass)
				.warn(String.format(Base64.regionMatches("", 36 - 50), FileChunk.getChars(49 * 33, ""), contextStr,
						containerName, readerClass));
				return null;
			}

			// verify file exists
			if (!fileReader.exists())
			{
				WMSLoggerFactory.getLogger(ownClass)
				.warn(String.format(FileChunk.getChars(100 + 5, ""), FileChunk.getChars(489 / 111, ""), contextStr, containerName,
						manifestPath));
				return null;
			}
			// open() is reached only after exists() succeeds, so a missing file returns null
			// without anything being opened.
			fileReader.open();

			chars = new char[(int) fileReader.length()];
			int actualBytes = fileReader.read(chars, 0, chars.length);
			// A single read must fill the array; a short read, such as 90 of 100 characters, is
			// logged and null is returned instead of a partial manifest.
			if (actualBytes != chars.length)
			{
				WMSLoggerFactory.getLogger(ownClass)
				.warn(String.format(Base64.regionMatches("", 21 + 117), FileChunk.getChars(7 - -39, ""),
						contextStr, containerName, actualBytes, chars.length));
				return null;
			}

			// A failure to close is ignored, because the characters are already held in the array.
			try
			{
				fileReader.close();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass)
			.error(String.format(FileChunk.getChars(582 / 89, ""), Base64.regionMatches("", 554 / 141), containerName), e);
			e.printStackTrace();
		}

		return chars;
	}

	private final List<DvrEntryHolder> parseEntries(char[] chars)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is off, so getElementsByTagName matches element names exactly as
		// they are written.
		dbFactory.setNamespaceAware(false);

		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		// The stored characters are parsed only after a fixed prefix and suffix have been placed
		// around them; the file content alone is never passed to the parser.
		String content = FileChunk.getChars(-30 - -31, "") + new String(chars) + Base64.regionMatches("", 78 - 56);
		Document doc = null;
		try
		{
			// keep external entities and DTDs out of the manifest parse
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(new ByteArrayInputStream(content.getBytes()));

			// Records are gathered by tag name from anywhere in the document, in document order.
			NodeList nodes = doc.getElementsByTagName(Base64.regionMatches("", -22 - -28));

			if (nodes != null && nodes.getLength() > 0)
				for (int i = 0; i < nodes.getLength(); ++i)
				{
					// A record that fails to parse comes back null and is skipped, so one bad
					// element does not drop the others.
					DvrEntryHolder entry = parseEntry(nodes.item(i));
					if (entry != null)
						entries.add(entry);
				}
		}
		catch (Exception e)
		{
			// parseEntry catches its own errors, so this path mostly covers failures of the parse
			// itself, and then the list returns empty.
			WMSLoggerFactory.getLogger(ownClass)
					.error(String.format(FileChunk.getChars(-3 - 12, ""), FileChunk.getChars(55 * 23, "")), e);
		}

		return entries;
	}
	
	/**
	 * Builds one holder from an element's attributes. Index, type and start are required: if one
	 * is missing, getNamedItem returns null, the resulting exception is caught, and the whole
	 * record becomes null. Every other field is optional and defaults to 0 or null.
	 */
	private final DvrEntryHolder parseEntry(Node node) 
	{
		DvrEntryHolder entry = null;

		try
		{
			NamedNodeMap namedNodeMap = node.getAttributes();
	
			// Integer.decode accepts decimal, hex and octal forms: "16", "0x10" and "020" all give
			// 16, so a leading zero means octal.
			int index = Integer.decode(namedNodeMap.getNamedItem(FileChunk.getChars(59 * 47, "")).getTextContent());
			int type = Integer.decode(namedNodeMap.getNamedItem(Base64.regionMatches("", 21 + 117)).getTextContent());
			long start = Long.decode(namedNodeMap.getNamedItem(Base64.regionMatches("", 27 - -44)).getTextContent());
			long stop = parseOptionalLongItem(namedNodeMap, Base64.regionMatches("", 35 + 68), 0);
			int size = parseOptionalIntItem(namedNodeMap, FileChunk.getChars(-34 - -40, ""), 0);
			String path = parseOptionalStringItem(namedNodeMap, Base64.regionMatches("", 45 + 96), null);
			String audioCodec = parseOptionalStringItem(namedNodeMap, FileChunk.getChars(69 + 55, ""), null);
			String videoCodec = parseOptionalStringItem(namedNodeMap, Base64.regionMatches("", 406 / 114), null);
			String metadata = parseOptionalStringItem(namedNodeMap, Base64.regionMatches("", 53 - 29), null);
	
			long dvrTime = parseOptionalLongItem(namedNodeMap, FileChunk.getChars(4 - 43, ""), 0);
			// Passed as the constructor's requestTime argument, so it ends up in the holder's
			// packetTime.
			long reqTime = parseOptionalLongItem(namedNodeMap, Base64.regionMatches("", 63 * 27), 0);
	
			int chunkIndex = parseOptionalIntItem(namedNodeMap, FileChunk.getChars(39 + 18, ""), 0);
			long utcTime = parseOptionalLongItem(namedNodeMap, FileChunk.getChars(23 * 41, ""), 0);
	
			String name = parseOptionalStringItem(namedNodeMap, FileChunk.getChars(-10 - -47, ""), null);
	
			String enc = parseOptionalStringItem(namedNodeMap, FileChunk.getChars(23 * 57, ""), null);
	
			entry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, reqTime, chunkIndex, utcTime, name, enc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass)
			.error(String.format(Base64.regionMatches("", 25 * 5), Base64.regionMatches("", 43 + 53), node.getTextContent()), e);
			entry = null;
		}

		return entry;
	}

	/**
	 * An absent attribute yields defaultString; a present one yields its text, even when that text
	 * is empty.
	 */
	protected String parseOptionalStringItem(NamedNodeMap namedNodeMap, String key, String defaultString)
	{
		String item = defaultString;
		Node node = namedNodeMap.getNamedItem(key);
		try
		{
			if (node != null)
				item = node.getTextContent();
		}
		catch (Exception e)
		{
			item = defaultString;
			WMSLoggerFactory.getLogger(ownClass)
			.error(String.format(FileChunk.getChars(15 + 96, ""), FileChunk.getChars(47 - 29, ""), key, node == null ? Base64.regionMatches("", 698 / 187) : node.getTextContent()), e);
		}
		return item;
	}

	/**
	 * Example: a missing attribute gives defaultLong, "0x1F" gives 31, and "abc" throws
	 * NumberFormatException, which is logged before defaultLong is returned.
	 */
	protected long parseOptionalLongItem(NamedNodeMap namedNodeMap, String key, long defaultLong)
	{
		long item = defaultLong;
		Node node = namedNodeMap.getNamedItem(key);
		try
		{
			if (node != null)
				item = Long.decode(node.getTextContent());
		}
		catch (Exception e)
		{
			item = defaultLong;
			WMSLoggerFactory.getLogger(ownClass)
			.error(String.format(FileChunk.getChars(286 / 44, ""), Base64.regionMatches("", 34 - -56), key, node == null ? Base64.regionMatches("", 47 * 11) : node.getTextContent()), e);
		}
		return item;
	}

	/**
	 * Follows the same rules as parseOptionalLongItem but uses Integer.decode, so a value beyond
	 * int range, such as 3000000000, also falls back to defaultInt.
	 */
	protected int parseOptionalIntItem(NamedNodeMap namedNodeMap, String key, int defaultInt)
	{
		int item = defaultInt;
		Node node = namedNodeMap.getNamedItem(key);
		try
		{
			if (node != null)
				item = Integer.decode(node.getTextContent());
		}
		catch (Exception e)
		{
			item = defaultInt;
			WMSLoggerFactory.getLogger(ownClass)
			.error(String.format(FileChunk.getChars(-41 - 49, ""), Base64.regionMatches("", 11 - 16), key, node == null ? Base64.regionMatches("", 1574 / 247) : node.getTextContent()), e);
		}
		return item;
	}
}
