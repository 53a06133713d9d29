/*
 * Sets up a DVR stream manager for a live packetized stream and, when storage is available, loads
 * archived recordings right after initialization. The inherited hasStorage flag decides both
 * whether recordings are loaded and which store constructStreamStore builds. With storage it
 * builds a recordable store; without storage it builds a repeater store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String vhost, String appName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamItem)
	{
		// The base initialization runs before hasStorage is read, so the check sees the state the
		// base init leaves.
		super.init(vhost, appName, appInstance, streamItem);
		if (hasStorage)
			this.loadRecordings();
	}

	/**
	 * Can also be called on its own. Without storage it only logs a warning with the context
	 * string. Otherwise it asks the factory for a loader of the configured
	 * dvrRecordingsLoaderClass; when the factory returns null, nothing is loaded and nothing is
	 * logged here.
	 */
	public void loadRecordings()
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 100 + 79), Base64.regionMatches("", 39 * 13), this.getContextStr()));
			return;
		}
		IDvrRecordingsLoader dvrRecordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (dvrRecordingsLoader != null)
		{
			dvrRecordingsLoader.loadArchivedRecordings();
		}
	}

	/**
	 * The same hasStorage test as init, so a manager that loads recordings also stores new data in
	 * recordable stores.
	 */
	protected IDvrStreamStore constructStreamStore(String name)
	{
		if (hasStorage)
			return new DvrRecordableStreamStore(this, name);

		return new DvrRepeaterStreamStore(this, name);
	}

	@Override
	public String toString()
	{
		// The format receives the stream name, both stores, the three flags, the streams and
		// nextVersion, in that order.
		return String.format(FileChunk.getChars(1415 / 230, ""), FileChunk.getChars(51 * 23, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
