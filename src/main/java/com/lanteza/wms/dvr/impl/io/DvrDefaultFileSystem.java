/*
 * Stores stream files on the local disk under a directory made of a base path and a stream
 * container name. init must run first, because every other method uses streamDir or basePath,
 * which it sets. Container and file names are resolved against streamDir, and the
 * file-system-level methods create, delete or rename streamDir itself. Results are reported as
 * boolean success flags, and the optional debug logging does not change any outcome.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{

	private final static Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	/**
	 * Set only by this field's default of false, so no debug logging runs unless the value is
	 * changed here.
	 */
	private boolean debugEnabled = false;

	protected String basePath;
	protected IApplicationInstance appInstance;
	protected String streamContainer;
	/**
	 * streamDir is basePath joined with streamContainer, and is fixed at init.
	 */
	protected File streamDir;

	@Override
	public String getStreamContainer() {
		return streamContainer;
	}

	@Override
	public void init(IApplicationInstance appInstance, String fsPath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = fsPath;
		this.streamContainer = streamContainer;
		// Resolved against basePath rather than streamDir, since this is the stream container's
		// own directory.
		streamDir = baseFile(streamContainer);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches("", 742 / 200),Base64.regionMatches("", -80 + 91), streamDir.getAbsolutePath()));
	}


	@Override
	public boolean doesFileSystemExist()
	{
		boolean doesFileSystemExist = streamDir.exists();	
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(102 - 40, ""),FileChunk.getChars(71 + 99, ""),doesFileSystemExist));
		return doesFileSystemExist;
	}

	@Override
	public boolean createFileSystem()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(42 - 2, ""),Base64.regionMatches("", 122 + 64), streamDir.getAbsolutePath()));
		
		// An existing directory is accepted as is, but it must still pass the write check below.
		if (!streamDir.exists())
		{
			if(!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(99 - 58, ""), streamDir.getAbsolutePath()));
				return false;
			}
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(39 * 63, ""), streamDir.getAbsolutePath()));
		}
		
		// Succeeds only when the directory both exists and is writable.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", -66 - 14), streamDir.getAbsolutePath()));
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteFileSystem()
	{		
		// Removes the whole stream directory tree through FileUtils, and returns its success flag.
		boolean deleteFileSystem = FileUtils.deleteDirectory(streamDir);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches("", 3 + 95),FileChunk.getChars(1173 / 177, ""),deleteFileSystem));
		return deleteFileSystem;
	}

	@Override
	public boolean moveFileSystem(String newStreamContainer) 
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(502 / 144, ""),FileChunk.getChars(631 / 95, ""),streamDir,newStreamContainer));
		// The new directory is placed next to the old one, under basePath.
		File newDir = baseFile(newStreamContainer);
		boolean b = streamDir.renameTo(newDir);
		if (!b)
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 16 + 62) + newDir);
		return b;
	}

	@Override
	public boolean delete(String pathname) {
		boolean ret = false;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.regionMatches("", 38 - 36) + pathname + "");
		File file = containerFile(pathname);
		// A missing file gives false without any attempt to delete it.
		if(file.exists()) {
			ret = file.delete();
		}
		if (debugEnabled) {
			if (!ret)
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 27 - 5) + file.getAbsolutePath() + Base64.regionMatches("", 79 - 48));
			else
				WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(14 + 87, "") + file.getAbsolutePath());
		}
		return ret;
	}

	@Override
	public boolean delete(String streamContainer, String pathname) {
		// For example, container "a" and path "b" resolve to "a", then separator, then "b" under
		// streamDir.
		return delete(joinPath(streamContainer,pathname));
	}

	@Override
	public String[] listContainerArtifacts(String streamContainer) 
	{
		// File.list returns null when the path is not a readable directory, and that null is
		// passed on.
		return containerFile(streamContainer).list();
	}

	@Override
	public String[] listContainers() 
	{
		// listFiles returns null when streamDir cannot be listed, which gives an empty array here;
		// plain files are skipped, so only directory names are returned.
		File[] files = streamDir.listFiles();		
		List<String> l = new ArrayList<String>();
		if(files!=null) {
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory())
					l.add(files[i].getName());
			}
		}		
		return l.toArray(new String[l.size()]);
	}

	@Override
	public boolean createContainer(String streamContainer) {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(-61 + 121, "") + streamContainer + "");
		File file = containerFile(streamContainer);
		// An existing container counts as success; a failed mkdirs is logged as an error and
		// returns false.
		if(!file.exists()) {
			if(!file.mkdirs()) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(19 - -14, ""), file.getAbsolutePath()));
				return false;
			}
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches("", 1087 / 166), file.getAbsolutePath()));
		}
		return true;
	}

	@Override
	public boolean rename(String oldStreamContainer, String newStreamContainer) {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(-33 - -19, "") + oldStreamContainer + "" + newStreamContainer + "");
		File file = containerFile(oldStreamContainer);
		// Fails when the source container is missing; otherwise the result of File.renameTo is
		// returned.
		if(!file.exists())
			return false;
		return file.renameTo(containerFile(newStreamContainer));
	}
	
	@Override
	public boolean exists(String pathname) {
		boolean ret = containerFile(pathname).exists();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.regionMatches("", 824 / 140) + pathname + FileChunk.getChars(426 / 132, "") + ret);
		return ret;
	}

	@Override
	public boolean exists(String streamContainer, String pathname)
	{
		return exists(joinPath(streamContainer,pathname));
	}

	public boolean doesStreamContainerExist(String streamContainer) {
		// Unlike the other lookups, this resolves against basePath, so it tests a sibling of
		// streamDir.
		return baseFile(streamContainer).exists();
	}
	
	@Override
	public String getAbsolutePath(String pathname) {		
		return containerFile(pathname).getAbsolutePath();
	}

	@Override
	public String getBasePath() {		
		return streamDir.getAbsolutePath();
	}

	@Override
	public long getSize(String pathname) {
		// File.length gives 0 for a missing file.
		return containerFile(pathname).length();		
	}
	
	private final File containerFile(String pathname)
	{
		return new File(streamDir,pathname);
	}
	
	private final File baseFile(String pathname)
	{
		return new File(basePath,pathname);
	}
	
	private final String joinPath(String streamContainer, String pathname)
	{
		// A null or empty container gives the path alone, and a null path gives the container
		// alone.
		if(streamContainer == null || "".equals(streamContainer))
			return pathname;
		if(pathname == null)
			return streamContainer;
		return streamContainer + separator + pathname ;
	}
	
	@Override
	public String toString() 
	{
		return String.format(Base64.regionMatches("", 62 + 72), basePath, streamContainer, streamDir.getAbsolutePath());
	}
	
}
