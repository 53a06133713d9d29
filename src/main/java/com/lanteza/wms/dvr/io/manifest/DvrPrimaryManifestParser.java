/*
 * Reads the primary DVR manifest through a text reader built by DvrTextReaderFactory, wraps the
 * characters in a fixed prefix and suffix, parses them as XML and turns the result into a
 * DvrManifestHolder. retrieveManifest drives the path: readManifestText loads the whole file into
 * a char array. parseMainManifest then reads a version attribute from the first matching element
 * and copies six named element values into the holder as boolean, int or long properties. Read
 * failures are logged and give null. XML and conversion failures inside parseMainManifest also
 * give null, but without a log entry.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;
	
	protected IApplicationInstance appInstance;
	/**
	 * Reader class name handed to DvrTextReaderFactory; the three-argument constructor replaces
	 * this default.
	 */
	protected String readerClass = FileChunk.getChars(126, "");
	/**
	 * Used only to label log messages; stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		if(appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}
	
	/**
	 * Runs the two-argument constructor first so contextStr is filled in, then overrides the
	 * reader class.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClassString)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClassString;
	}
	
	/**
	 * Returns the full file contents, or null when the reader cannot be created, the file does not
	 * exist, an exception is thrown, or fewer characters arrive than length() reported. A single
	 * read call is expected to fill the whole buffer: for a 2000-character file, a read returning
	 * 1500 gives null.
	 */
	private final char[] readManifestText(String fileName)
	{
		char[] reply = null;

		try
		{			
			IDvrTextReader fileReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileName, null);

			if (fileReader != null)
			{
				if(!fileReader.exists())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 59), FileChunk.getChars(69, ""), contextStr, fileName));	
					return null;
				}
				
				fileReader.open();
				// The buffer size comes from the reader's reported length, narrowed to int.
				reply = new char[(int) fileReader.length()];
				int read = fileReader.read(reply, 0, reply.length);
				
				if (read != reply.length)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(5, ""), Base64.regionMatches("", 5), contextStr, read, reply.length));
					return null;
				}
				
				// Close errors are ignored because by this point the content has already been read
				// in full.
				try
				{
					fileReader.close();
				}
				catch (Exception e)
				{
				}
				fileReader = null;
			}
			else
			{
				// No reader could be created for readerClass, so reply stays null.
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 459), FileChunk.getChars(4, ""), contextStr, readerClass));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(-50, ""), FileChunk.getChars(155, ""), fileName), e);
			e.printStackTrace();
		}
		return reply;
	}
	
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifestHolder = null;
		
		try
		{		
			// Reads the manifest under a fixed file name; a null result is logged as an error and
			// yields a null holder.
			char[] manifestContent = readManifestText(Base64.regionMatches("", 6));
			
			if(manifestContent!=null)
			{
				manifestHolder = parseMainManifest(manifestContent);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(17, ""), FileChunk.getChars(2, "")));
				manifestHolder = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", -40), FileChunk.getChars(3, "")), e);
			e.printStackTrace();
			manifestHolder = null;
		}
		
		return manifestHolder;
	}	


	
	
	/**
	 * Protected so subclasses can replace it. Any exception, including a missing version attribute
	 * or unparseable numeric text, discards the partly filled holder and returns null.
	 */
	protected DvrManifestHolder parseMainManifest(char[] manifestContent)
	{		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		Document primaryManifestDocument;
		documentBuilderFactory.setNamespaceAware(false);
		DvrManifestHolder returnManifestHolder = null;
		
		// The raw file text is placed between two fixed strings, and only the combined text is
		// handed to the XML parser.
		String manifestWrapper = FileChunk.getChars(31, "") + new String(manifestContent) + FileChunk.getChars(21, "");
		
		try 
		{
			// keep external entities and DTDs from being loaded
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();			
			primaryManifestDocument = documentBuilder.parse(new ByteArrayInputStream(manifestWrapper.getBytes()));							
			
			NodeList nodeList;
			nodeList = primaryManifestDocument.getElementsByTagName(FileChunk.getChars(-3, ""));
			if(nodeList!=null)
			{
				if(nodeList!=null && nodeList.getLength()>0)
				{
				
					// Only the first matching element is used, and its version attribute becomes
					// the holder's version.
					Node manifestNode = nodeList.item(0);
					
					NamedNodeMap attributes = manifestNode.getAttributes();
					
					Node bncNode = attributes.getNamedItem(FileChunk.getChars(715, ""));
					
					String version = bncNode.getNodeValue();
					
					returnManifestHolder =new DvrManifestHolder(version);
					
					// Each copy stores the text of the first element with the given tag under that
					// same tag name. If any of them throws, the whole parse returns null.
					this.copyBooleanProperty(primaryManifestDocument, returnManifestHolder, Base64.regionMatches("", 153));
					this.copyBooleanProperty(primaryManifestDocument, returnManifestHolder, FileChunk.getChars(245, ""));
					this.copyBooleanProperty(primaryManifestDocument, returnManifestHolder, Base64.regionMatches("", -84));
					this.copyIntProperty(primaryManifestDocument, returnManifestHolder, FileChunk.getChars(6, ""));
					this.copyLongProperty(primaryManifestDocument, returnManifestHolder, FileChunk.getChars(34, ""));
					this.copyLongProperty(primaryManifestDocument, returnManifestHolder, Base64.regionMatches("", 17));					
				}
			}	
		}			
		catch(Exception e)
		{	
			returnManifestHolder = null;
		}
			
		return returnManifestHolder;
	}


	

	/**
	 * Boolean.parseBoolean yields false for any text other than a case-insensitive true, so
	 * unexpected text here gives false rather than an exception.
	 */
	private final void copyBooleanProperty(Document primaryManifestDocument, DvrManifestHolder returnManifestHolder, String hasAudio)
	{
		NodeList hasAudioNodeList = primaryManifestDocument.getElementsByTagName(hasAudio);							
		if(hasAudioNodeList!=null)
		{						
			returnManifestHolder.setProperty(hasAudio, Boolean.parseBoolean(hasAudioNodeList.item(0).getTextContent()));						
		}	
	}	

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text, which parseMainManifest
	 * turns into a null result.
	 */
	private final void copyIntProperty(Document primaryManifestDocument, DvrManifestHolder returnManifestHolder, String prop)
	{
		NodeList prop_nodelist = primaryManifestDocument.getElementsByTagName(prop);							
		if(prop_nodelist!=null)
		{						
			returnManifestHolder.setProperty(prop, Integer.parseInt(prop_nodelist.item(0).getTextContent()));						
		}	
	}	

	/**
	 * Long.parseLong rejects non-numeric text the same way, ending the parse with a null result.
	 */
	private final void copyLongProperty(Document primaryManifestDocument, DvrManifestHolder returnManifestHolder, String prop)
	{
		NodeList prop_nodelist = primaryManifestDocument.getElementsByTagName(prop);							
		if(prop_nodelist!=null)
		{						
			returnManifestHolder.setProperty(prop, Long.parseLong(prop_nodelist.item(0).getTextContent()));						
		}	
	}	
}
