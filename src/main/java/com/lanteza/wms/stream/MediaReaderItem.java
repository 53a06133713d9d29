/*
 * Describes one kind of media reader: its name, the class to instantiate, its file extension, its
 * content type and a properties object. The content type starts as CONTENTTYPE_MEDIA;
 * MediaListReaderFactory only builds items marked CONTENTTYPE_MEDIALIST. getProperties returns the
 * item's own object, so changes made through it are what MediaReaderFactory copies for later
 * readers.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaReaderItem
{
	public static final int CONTENTTYPE_MEDIA = 1;
	public static final int CONTENTTYPE_MEDIALIST = 2;

	private String name = null;
	private String baseClass = null;
	private String fileExtension = null;
	private int contentType = CONTENTTYPE_MEDIA;
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Joins name, class, extension and content type with spaces; null fields print as "null".
	 */
	public String toString()
	{
		return name + " " + baseClass + " " + fileExtension + " " + contentType;
	}
}
