/*
 * Writes DVR manifest data through a file-system abstraction. A main manifest holds store-level
 * key/value properties, and each chunk-group container has its own manifest to which entries are
 * appended one line at a time. init must run first: it sets the file system, application instance
 * and store, and resolves the text encoding from a store property. Each entry is routed to the
 * container named by the chunker for its start timecode, and the container is created on demand.
 * purgeIndividualManifests removes containers that hold nothing but their own manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister>	logClass		= DvrManifestPersister.class;

	protected IDvrFileSystem						fileSystem;
	protected IApplicationInstance					appInstance;
	protected IDvrStreamStore						store;
	/**
	 * Default encoding, used only when the store property read in init is absent.
	 */
	private String									textEncoding	= Base64.regionMatches("", 27 * 47);

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// store must be non-null here, since its properties are read unguarded.
		textEncoding = store.getProperties().getPropertyStr(Base64.regionMatches("", 77 + 26), textEncoding);

	}

	public void purgeIndividualManifests(SortedSet<String> containerChunks)
	{
		for (String chunkName : containerChunks)
		{
			String[] chunkData = fileSystem.listContainerArtifacts(chunkName);

			String chunkContainerName = DvrManifestUtils.createContainerManifestName(chunkName);

			// A container is removed only when it is empty or its only artifact is its own
			// manifest. For example, a listing of just that manifest name deletes both; any other
			// artifact keeps the container.
			if (chunkData.length == 0 || (chunkData.length == 1 && chunkData[0].equals(chunkContainerName)))
			{
				// The manifest is deleted before the container, so the container is empty when it
				// is removed.
				fileSystem.delete(chunkName, chunkContainerName);
				fileSystem.delete(chunkName);
			}
				
		}
	}
	
	public void persistMainManifest(boolean overWriteExisting)
	{
		String manifestName = Base64.regionMatches("", 37 * 5);
		boolean alreadyExist = fileSystem.exists(manifestName);

		// An existing main manifest is kept unless overwriting is requested.
		if (alreadyExist && !overWriteExisting)
			return;

		// A failed delete is only logged; the writer below is then opened with append off.
		if (alreadyExist)
			if (!fileSystem.delete(manifestName))
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(41 * 43, "")  + manifestName);

		try
		{
			IDvrTextWriter manifestWriter = DvrTextWriterFactory.createInstance(appInstance, null, textEncoding, fileSystem, manifestName);

			manifestWriter.setAppend(false);
			manifestWriter.open();

			if (store == null )
				return;

			StringBuffer aBuff = new StringBuffer();

			aBuff.append(Base64.regionMatches("", 120 + 75));

			appendFormatted(aBuff, Base64.regionMatches("", -6 - 53), store.canRecord());
			appendFormatted(aBuff, FileChunk.getChars(63 * 21, ""), store.canPlay());
			appendFormatted(aBuff, FileChunk.getChars(1485 / 219, ""), store.hasEncryption());

			IDvrChunker dvrChunker =  store.getChunker();

			// Chunk-group duration is written only when a chunker exists, and the purge times only
			// when a purge controller exists.
			if (dvrChunker != null )
				appendFormatted(aBuff, Base64.regionMatches("", 614 / 203), dvrChunker.getChunkGroupDuration());

			IDvrPurgeController dvrPurgeController = store.getPurgeController();
			if (dvrPurgeController != null )
			{
				appendFormatted(aBuff, FileChunk.getChars(601 / 126, ""), dvrPurgeController.getLastPurgeTime());
				appendFormatted(aBuff, Base64.regionMatches("", 13 * 29), dvrPurgeController.getCurrentTime());
			}

			aBuff.append(FileChunk.getChars(582 / 115, ""));

			// The whole buffer is written in one call. An exception anywhere after the writer is
			// created is logged with the manifest name and not rethrown.
			manifestWriter.write(aBuff.toString());
			manifestWriter.close();

		}
		catch (Exception wtf)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(87 + 99, "") + manifestName, wtf);
		}

	}

	/**
	 * The key appears twice in the format with the value between. A null value throws on toString,
	 * which is swallowed, so that key is left out.
	 */
	private final void appendFormatted(StringBuffer sBuff, String keyName, Object value)
	{
		String aValue = null;
		try
		{
			aValue = String.format(Base64.regionMatches("", 45 * 41), keyName, value.toString(), keyName);
		}
		catch (Exception ex)
		{
			// a value that cannot be formatted is left out
		}
		if (aValue != null)
			sBuff.append(aValue);
	}

	public void persistManifestRecord(List<DvrManifestEntry> aeEntries)
	{
		// A null or empty list is a no-op.
		if (aeEntries == null || aeEntries.isEmpty()) return;
		
		for (DvrManifestEntry aeEntry : aeEntries)
			persistManifestRecord(aeEntry);
	}
	

	/**
	 * Unlike persistMainManifest, this path calls getChunker without a null check, so the store
	 * must have a chunker.
	 */
	protected void persistManifestRecord(DvrManifestEntry aeEntry)
	{
		long absTime = aeEntry.getStartTimecode();
		String targetContainer = store.getChunker().determineChunkGroupIdentifier(absTime);
		boolean manifestExists = fileSystem.exists(targetContainer);

		// The container is created only when missing. If creation fails, an error is logged and
		// the entry is dropped.
		if (!manifestExists && !fileSystem.createContainer(targetContainer))
		{
			String errString = String.format(FileChunk.getChars(-49 - -44, ""), FileChunk.getChars(9 * 23, ""), targetContainer);
			WMSLoggerFactory.getLogger(logClass).error(errString);
			return;
		}

		String absoluteChunkName = DvrManifestUtils.createContainerManifestName(targetContainer);
		// The container manifest lives inside its container: container name, separator, manifest
		// name.
		String manifestPath = targetContainer + IDvrFileSystem.separator + absoluteChunkName;

		try
		{
			IDvrTextWriter manifestWriter = DvrTextWriterFactory.createInstance(appInstance, null, textEncoding, fileSystem, manifestPath);

			// Append mode makes entries accumulate. Each entry becomes one line: a fixed prefix,
			// its manifest representation and a newline.
			manifestWriter.setAppend(true);
			manifestWriter.open();
			String appendableData = Base64.regionMatches("", 33 * 5) + aeEntry.getManifestRepresentation();

			manifestWriter.write(appendableData +  "\n");
			manifestWriter.close();

		}
		catch (Exception wtf)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 5 - 10) + manifestPath, wtf);
		}

	}

}
