/*
 * Scans the DVR storage area of an application instance, groups the stream store folders it finds
 * by base stream name and version, and hands each version whose manifest can be read to the stream
 * version handler. init must run first, because it copies the stream name, application instance,
 * version handler, storage directory and file system class from the manager, and every later call
 * reads them. loadArchivedRecordings drives the flow: discoverStreams builds the sorted map,
 * shouldLoadStream and shouldLoadStreamVersion act as filters, and loadStreamVersions parses
 * manifests and then picks the recording and default streaming stores. Folders that pass the name
 * filter but lack a stream container, base name or version are renamed aside rather than loaded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;
	/**
	 * Copied from the manager in init; the storage directory and file system class can later be
	 * replaced through the setters, and each file system instance below is built from their
	 * current values.
	 */
	protected IDvrStreamManager dvrMgr;
	protected IApplicationInstance appInstance;
	protected String streamName;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	
	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	@Override
	public void loadArchivedRecordings()
	{
		// A missing storage location only logs a warning; discovery still runs afterwards.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(47 - 20, ""), FileChunk.getChars(57 * 35, ""), appInstance.getContextStr(), this.getDvrStorageDirectory()));

		// TreeMap order means streams are visited by base name, each with its versions in
		// ascending order.
		SortedMap<String, SortedSet<Integer>> streamsMap = discoverStreams();

		for (Map.Entry<String, SortedSet<Integer>> entry : streamsMap.entrySet())
		{
			// This key shadows the field; loadStreamVersions works on the field streamName, not on
			// this local.
			String streamName = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();

			// shouldLoadStream returns true in this class, so the skip branch is reached only when
			// a subclass overrides it.
			if (!shouldLoadStream(streamName, streamVersions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(15 + 61, ""), Base64.regionMatches("", 773 / 195), appInstance.getContextStr(), streamName));
				continue;
			}

			loadStreamVersions(streamVersions);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(), this.getDvrStorageDirectory(), "");
		if (dvrFileSystem == null)
			return false;

		return dvrFileSystem.exists("");
	}

	/**
	 * Loads each version's manifest and passes it to the version handler, skipping versions the
	 * filter rejects or whose manifest is null; once all versions are done it picks the stores to
	 * record to and play from.
	 */
	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		IDvrStreamVersionHandler versionHandler = this.getStreamVersionHandler();

		for (Integer streamVersion : streamVersions)
		{
			if (!shouldLoadStreamVersion(streamName, streamVersion, streamVersions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 15 - -27), Base64.regionMatches("", 44 - -7), appInstance.getContextStr(), streamName, streamVersion));
				continue;
			}

			// This name identifies the per-version folder whose manifest is read by
			// loadManifestHolder.
			String dvrStreamName = streamName + "" + streamVersion;

			// parse manifest.
			DvrManifestHolder manifest = loadManifestHolder(dvrStreamName);
			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(769 / 223, ""), FileChunk.getChars(689 / 155, ""), appInstance.getContextStr(), streamName, streamVersion));
				continue;
			}

			versionHandler.handleArchivedStream(dvrMgr, streamName, dvrStreamName, streamVersions, manifest);
		}

		// Store selection runs once, after every version is handled, and only when the manager
		// already holds stores and a version handler is set.
		if (!dvrMgr.getStreamStores().isEmpty() && versionHandler != null)
		{
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore defaultRecStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (defaultRecStore != null)
				{
					// The store chosen for recording also becomes the default streaming store,
					// unless the playing choice below replaces it.
					dvrMgr.setRecordingStreamStore(defaultRecStore);
					dvrMgr.setDefaultStreamingStore(defaultRecStore);
				}
			}

			// Runs whether or not recording is allowed; a non-null result overrides any default
			// set above, while null leaves it unchanged.
			IDvrStreamStore defaultStreamStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (defaultStreamStore != null)
				dvrMgr.setDefaultStreamingStore(defaultStreamStore);
		}
	}

	/**
	 * Hook that accepts every stream here; subclasses can override it to skip whole streams.
	 */
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions)
	{
		return true;
	}

	/**
	 * Hook that accepts every version here; subclasses can override it to skip single versions.
	 */
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersions)
	{
		return true;
	}
	/**
	 * Parses all DVR stream store folders and returns a map with stream base names mapped to all the versions of that stream.
	 * Folders that have no stream container or whose base name or version cannot be parsed are handed to handleBadDvrFolder.
	 * 
	 * @return SortedMap with the Key as the stream name and the Value is a SortedSet of the existing versions. The sets are already sorted from earliest to latest.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streamMap = new TreeMap<String, SortedSet<Integer>>();
		String contextStr = appInstance.getContextStr();

		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(), getDvrStorageDirectory(), contextStr);
		String[] list = fileSystem.listContainers();

		// A null or empty listing yields an empty map.
		if (list != null && list.length > 0)
		{
			for (String streamStoreFolderName : list)
			{
				// Folders failing the name filter are skipped silently and are never renamed.
				if (!isValidStreamStoreName(streamName, streamStoreFolderName))
					continue;

				String baseStreamName = null;
				int version = -1;
				boolean requiresConversion = false;

				String streamStoreFolderPath = contextStr + "" + streamStoreFolderName + "" + FileChunk.getChars(11 * 49, "");
				// Checks run in order container, base name, version; the first failure marks the
				// folder and the later checks are not made.
				if (!fileSystem.doesStreamContainerExist(streamStoreFolderPath))
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(98 + 71, ""), Base64.regionMatches("", 31 * 33), contextStr, streamStoreFolderName));
					requiresConversion = true;
				}
				else
				{
					baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamStoreFolderName);
					if (baseStreamName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(62 - 31, ""), Base64.regionMatches("", 36 - -17), contextStr, streamStoreFolderName));
						requiresConversion = true;
					}
					else
					{
						version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStoreFolderName);
						// Any negative result, including the -1 returned for a non-integer suffix,
						// rejects the folder.
						if (version < 0)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 14 - 42), FileChunk.getChars(17 * 31, ""), contextStr, streamStoreFolderName));
							requiresConversion = true;
						}
					}
				}

				if (requiresConversion)
					handleBadDvrFolder(fileSystem, contextStr, streamStoreFolderName);
				else
				{
					// The first version seen for a base name creates its set; repeated versions
					// collapse in the TreeSet.
					if (!streamMap.containsKey(baseStreamName))
						streamMap.put(baseStreamName, new TreeSet<Integer>());
					SortedSet<Integer> streamVersions = streamMap.get(baseStreamName);
					streamVersions.add(version);
				}
			}
		}

		return streamMap;
	}

	/**
	 * Accepts a folder only when its name starts with the stream's prefix and the text after the
	 * last separator found matches the version pattern.
	 */
	protected boolean isValidStreamStoreName(String streamName, String streamStoreFolderName)
	{
		if (!streamStoreFolderName.startsWith(streamName + ""))
			return false;
		int lastDot = streamStoreFolderName.lastIndexOf("");
		if (lastDot == -1)
			return false;
		String streamVersion = streamStoreFolderName.substring(lastDot + 1);
		return streamVersion.matches(Base64.regionMatches("", 752 / 127));
	}

	/**
	 * When rename fails the error is only logged; the folder stays in place and is listed again on
	 * the next discovery.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String contextStr, String streamStoreFolderName)
	{
		String newName = determineNewBadFolderName(fileSystem, streamStoreFolderName);

		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 24 + 54), FileChunk.getChars(5 * 47, ""), contextStr, streamStoreFolderName, newName));
		boolean result = fileSystem.rename(streamStoreFolderName, newName);

		if (!result)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(62 + 92, ""), Base64.regionMatches("", 994 / 152), contextStr, streamStoreFolderName, newName));
	}

	/**
	 * Tries one fixed suffix first; if that name exists, it appends a second suffix plus a counter
	 * 0, 1, 2 and so on, and the loop ends only when exists returns false.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String streamStoreFolderName)
	{
		String newName = streamStoreFolderName + Base64.regionMatches("", -16 - -23);
		if (!fileSystem.exists(newName))
			return newName;

		for (int i = 0; true; i++)
		{
			newName = streamStoreFolderName + Base64.regionMatches("", 23 - -18) + i;
			if (!fileSystem.exists(newName))
				return newName;
		}
	}


	/**
	 * The file system is rooted at the context string plus the folder name, so the parser reads
	 * that folder's primary manifest; null means none could be retrieved.
	 */
	private final DvrManifestHolder loadManifestHolder(String streamStoreFolderName)
	{
		// parse manifest.
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(), this.getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamStoreFolderName);
		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, dvrFileSystem);
		DvrManifestHolder manifest = parser.retrieveManifest();
		if (manifest != null)
		{
			manifest.getPropertyBoolean(Base64.regionMatches("", 1164 / 188), false);
			manifest.getPropertyBoolean(Base64.regionMatches("", 74 - 67), false);
		}
		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * Must be set before loadArchivedRecordings, as init otherwise supplies the manager's handler.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	/**
	 * Takes effect for file systems created after the call, since each method builds a new one.
	 */
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return this.fileSystemClass;
	}
}
