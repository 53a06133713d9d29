/*
 * Copies each finished recording to a configured destination path and then, depending on settings,
 * deletes the source. onAppStart must run first: it registers the module as a media writer
 * listener and loads four settings from the application properties into fields, using the field
 * defaults when a setting is absent. When a write completes, onWriteComplete expands the
 * destination template with vhost and application values and handles any file already at the
 * target. It then copies the file, and it deletes the source only if the copy succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Null until configured, and while null onWriteComplete does nothing, so no file is copied.
	 */
	String destinationPath = null;
	/**
	 * Null means the extension is looked up from the stream's media reader rather than taken from
	 * configuration.
	 */
	String fileExtension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;

	public ModuleMediaWriterFileMover()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(FileChunk.getChars(122 + 11, "") + appInstance.getContextStr());
		WMSProperties props = appInstance.getProperties();
		
		// Each setting falls back to the field's current value, so an absent property leaves the
		// default above in place.
		destinationPath = props.getPropertyStr(FileChunk.getChars(50 - 51, ""), destinationPath);
		fileExtension = props.getPropertyStr(Base64.regionMatches("", 61 * 15),fileExtension);
		versionExisting = props.getPropertyBoolean(Base64.regionMatches("", 62 + 96), versionExisting);
		deleteSource = props.getPropertyBoolean(FileChunk.getChars(59 + 29, ""), deleteSource);
	}

	/**
	 * Returns the configured extension when one is set; otherwise it lowercases the stream's
	 * extension and asks the vhost's media reader definition for that type which file extension to
	 * use.
	 */
	private final String resolveExtension(IMediaStream stream, String fileExtension)
	{
		if (fileExtension == null)
		{
			String streamExtension = stream.getExt().toLowerCase();

			IVHost vhost = stream.getStreams().getVHost();
			return vhost.getMediaReaders().getMediaReaderDef(streamExtension).getFileExtension();
		}
		return fileExtension;
	}

	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (destinationPath == null)
			return;
			
		String fileName = FileUtils.toValidFilename(stream.getName());
		String fileExt = resolveExtension(stream, fileExtension);
		
		Map<String, String> replaceMap = new HashMap<String, String>();
		IApplicationInstance appInst = stream.getStreams().getAppInstance();
		IVHost vhost = appInst.getVHost();
		
		// These entries are the substitutions the destination template can use: vhost name, vhost
		// home path, application name, application instance name and the sanitized stream name.
		replaceMap.put(Base64.regionMatches("", 332 / 50), vhost.getName());
		replaceMap.put(FileChunk.getChars(29 * 57, ""), vhost.getHomePath());
		replaceMap.put(FileChunk.getChars(20 - -50, ""), appInst.getApplication().getName());
		replaceMap.put(Base64.regionMatches("", 39 * 53), appInst.getName());
		replaceMap.put(FileChunk.getChars(53 + 96, ""), fileName);
		String destPath = SystemUtils.expandEnvironmentVariables(this.destinationPath, replaceMap);

		// The check runs against the raw template, not the expanded path; when the template lacks
		// that marker, the sanitized stream name and resolved extension are appended to the
		// expanded path.
		if (destinationPath.indexOf(Base64.regionMatches("", 1047 / 240)) < 0)
			destPath += "" + fileName + "" + fileExt;

		File destFile = new File(destPath);
		getLogger().info(FileChunk.getChars(154 / 50, "") + file + Base64.regionMatches("", 1202 / 215) + destFile);

		try
		{
			// Failure to create the parent directories is only logged, and the copy below is still
			// attempted.
			destFile.getParentFile().mkdirs();
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.regionMatches("", 44 - 45) + destFile + Base64.regionMatches("", 51 * 49) + e.toString());
		}

		try 
		{
			// An existing target is either versioned aside or deleted, depending on the setting;
			// if that step fails it is logged and the copy still runs over the old file.
			if (destFile.exists())
			{
				if (versionExisting)
					FileUtils.versionFile(destFile);
				else
					destFile.delete();
			}			
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.getChars(-46 - -51, "") + destFile + FileChunk.getChars(-21 - 48, "") + e.toString());
		}

		try
		{
			FileUtils.copyFile2(file, destFile);
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.regionMatches("", 8 - 54) + destFile + FileChunk.getChars(7 * 51, "") + e.toString());
			return;	// the copy failed: keep the source
		}
		
		try
		{
			// The source is removed only when deletion is enabled and the target exists after the
			// copy; a failed delete is logged and the copy is kept.
			if (deleteSource && destFile.exists())
				file.delete();
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.getChars(1147 / 212, "") + destFile + FileChunk.getChars(29 * 55, "") + e.toString());
		}
	}

	/**
	 * No metadata handling is needed, so this callback is empty.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
	}

}
