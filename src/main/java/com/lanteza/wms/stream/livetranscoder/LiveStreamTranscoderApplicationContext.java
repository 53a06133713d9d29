/*
 * Mutable holder that transcoders read to find their template and profiles. Every value starts
 * null, so readers must handle an unset name or folder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/** The application's transcoder settings: template name and the template and profile folders. */
public class LiveStreamTranscoderApplicationContext
{
	/**
	 * Stays null until setTemplateName is called; no default is filled in here.
	 */
	private String templateName = null;
	private String templateDir = null;
	private String profileDir = null;

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
