package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Creates {@link DvrPlaylistRequest} objects based on the state of the {@link IDvrStreamStore}.
 */
public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate> thisClass = DvrBasePlaylistRequestDelegate.class;

	// Override this to do your own thing
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext adapterContext, IDvrStreamStore streamStore, Map<String, String> queryParams)
	{
		DvrPlaylistRequest request = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);

		if (isDvrLoggingEnabled(adapterContext))
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.getChars(35 * 7, ""), Base64.regionMatches("", 121 + 75), streamStore.getContextStr(), request));
		}

		return request;
	}

	/**
	 * Return true if DVR logging is enabled.
	 */
	private final boolean isDvrLoggingEnabled(IHTTPStreamerApplicationContext adapterContext)
	{
		return getDvrProperties(adapterContext).getPropertyBoolean(Base64.regionMatches("", 582 / 95), false);
	}

	// Override this to do your own thing
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext adapterContext, List<IDvrStreamStore> streamStore, Map<String, String> queryParams)
	{
		DvrPlaylistRequest request = getDefaultPlaylistRequest(chooseTimeScale(streamStore), streamStore);

		if (isDvrLoggingEnabled(adapterContext))
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.getChars(23 + 84, ""), FileChunk.getChars(1228 / 199, ""), describeStores(streamStore), request));
		}

		return request;
	}

	private final Object describeStores(List<IDvrStreamStore> streamStores)
	{
		String response = "";
		for (IDvrStreamStore streamStore : streamStores)
		{
			response += streamStore.getContextStr() + Base64.regionMatches("", 126 - 27);
		}

		return response + "";
	}

	/**
	 * Return the default playlist request for a live {@link IDvrStreamStore} or recorded {@link IDvrStreamStore}.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return null;
		}

		if (isStoreLive(streamStore))
		{
			return getDefaultLivePlaylistRequest(timeScale, streamStore);
		}
		else
		{
			return getDefaultRecordedPlaylistRequest(timeScale, streamStore);
		}
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return null;
		}

		int manifestType = chooseManifestType(streamStore);

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
		{
			return null;
		}

		long fromTimeMs = getFirstEntryTime(timeScale, manifestType, manifest);

		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (-1 != fromTimeMs)
		{
			request.setPlaylistStart(fromTimeMs);
		}
		return request;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return null;
		}

		int manifestType = chooseManifestType(streamStore);

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
		{
			return null;
		}

		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);

		// Set the start time to the first start time in the manifest
		long fromTimeMs = getFirstEntryTime(timeScale, manifestType, manifest);

		// Set the end time to the end time of the last entry in the manifest
		long toTimeMs = getLastEntryTime(timeScale, manifestType, manifest);

		if (-1 != fromTimeMs)
		{
			request.setPlaylistStart(fromTimeMs);
		}

		if (-1 != toTimeMs)
		{
			request.setPlaylistEnd(toTimeMs);
		}

		return request;
	}

	// Video manifest (9) unless the store has audio but no video, then audio manifest (8)
	protected int chooseManifestType(IDvrStreamStore streamStore)
	{
		int manifestType = 9;
		if (streamStore != null)
		{
			if (!streamStore.hasVideo() && streamStore.hasAudio())
			{
				manifestType = 8;
			}
		}
		return manifestType;
	}

	protected boolean isStoreLive(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return true;
		}
		else
		{
			return streamStore.isLive();
		}
	}

	/**
	 * Get the default playlist request for a list of stream stores.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}

		if (areStoresLive(streamStores))
		{
			return getDefaultLivePlaylistRequest(timeScale, streamStores);
		}
		else
		{
			return getDefaultRecordedPlaylistRequest(timeScale, streamStores);
		}
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}

		int manifestType = chooseManifestType(streamStores);

		long earliestStartMs = getEarliestStart(timeScale, streamStores, manifestType);

		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setTimeScale(timeScale);

		if (-(16 - 15) != earliestStartMs)
		{
			request.setPlaylistStart(earliestStartMs);
		}
		return request;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}

		if (!allStoresHaveEntries(streamStores))
		{
			return null;
		}

		int manifestType = chooseManifestType(streamStores);

		// Set the start time to the first start time in the manifest
		long earliestStartMs = getEarliestStart(timeScale, streamStores, manifestType);

		// Set the end time to the end time of the last entry in the manifest
		long latestEndMs = getLatestEnd(timeScale, streamStores, manifestType);

		DvrPlaylistRequest request = new DvrPlaylistRequest();
		if (-1 != earliestStartMs)
		{
			request.setPlaylistStart(earliestStartMs);
		}

		if (-1 != latestEndMs)
		{
			request.setPlaylistEnd(latestEndMs);
		}
		request.setTimeScale(timeScale);
		return request;
	}

	/**
	 * Choose the best time scale based on the packet times.
	 */
	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> streamStores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore streamStore : streamStores)
		{
			if (null != streamStore)
			{
				if (!DvrMbrUtils.arePacketTimesIncreasing(streamStore))
				{
					// Packet times are not increasing so default to UTC time
					timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
				}
			}
		}

		return timeScale;
	}

	/**
	 * Return true if all the stores each have at least one manifest entry.
	 */
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return false;
		}

		for (IDvrStreamStore streamStore : streamStores)
		{
			if (!hasManifestEntries(streamStore))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Return true if the number of live entries in the manifest is greater than zero.
	 */
	private final boolean hasManifestEntries(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return false;
		}

		IDvrManifest manifest = streamStore.getManifest();

		if (manifest == null)
			return false;

		int manifestType = DvrBasePlaylistRequestDelegate.this.chooseManifestType(streamStore);
		return 0 < manifest.getNumberLiveEntries(manifestType, 0);
	}

	/**
	 * Return true if all the specified stores are live.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return false;
		}

		boolean areStoresLive = true;
		for (IDvrStreamStore streamStore : streamStores)
		{
			if (!isStoreLive(streamStore))
			{
				areStoresLive = false;
				break;
			}
		}

		return areStoresLive;
	}

	/**
	 * Choose the manifest type for the stream store. Normally this is the video manifest, but if no video in the store then it's audio.
	 */
	protected int chooseManifestType(List<IDvrStreamStore> streamStores)
	{
		int manifestType = 9;
		if (!CollectionUtils.isEmpty(streamStores))
		{
			for (IDvrStreamStore streamStore : streamStores)
			{
				manifestType = chooseManifestType(streamStore);
				if (!streamStore.hasVideo() && streamStore.hasAudio())
				{
					manifestType = 8;
				}
			}
		}
		return manifestType;
	}

	/**
	 * Get the DVR properties. Return an empty properties instance if it's not possible to read the properties. 
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext adapterContext)
	{
		WMSProperties dvrProps = new WMSProperties();
		if (adapterContext == null)
		{
			return dvrProps;
		}

		IApplicationInstance appInstance = adapterContext.getAppInstance();
		if (appInstance == null)
		{
			return dvrProps;
		}

		WMSProperties instanceDvrProps = appInstance.getDvrProperties();
		if (instanceDvrProps == null)
		{
			return dvrProps;
		}
		else
		{
			return instanceDvrProps;
		}
	}

	/**
	 * Get the start time of the first entry in the manifest, or -1 if there is none.
	 */
	private final long getFirstEntryTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long fromTimeMs = -1;
		if (manifest != null)
		{
			DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);
			if (firstEntry != null)
			{
				switch (timeScale)
				{
				case DVR_TIME:
					fromTimeMs = firstEntry.getStartTimecode();
					break;
				case PACKET_TIME:
					fromTimeMs = firstEntry.getPacketStartTime();
					break;
				case UTC_TIME:
					fromTimeMs = firstEntry.getUtcStartTime();
					break;
				}
			}
		}
		return fromTimeMs;
	}

	/**
	 * Get the end time of the last recorded entry in the manifest, or -1 if there is none.
	 */
	private final long getLastEntryTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long toTimeMs = -1;
		if (manifest != null)
		{
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
			if (lastEntry != null)
			{
				switch (timeScale)
				{
				case DVR_TIME:
					toTimeMs = lastEntry.getStopTimecode();
					break;
				case PACKET_TIME:
					toTimeMs = lastEntry.getPacketStartTime() + lastEntry.getDuration();
					break;
				case UTC_TIME:
					toTimeMs = lastEntry.getUtcStartTime() + lastEntry.getDuration();
					break;
				}
			}
		}
		return toTimeMs;
	}

	// Returns the time of the earliest entry across all the stores
	private final long getEarliestStart(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType)
	{
		long earliestStartMs = -1;
		for (IDvrStreamStore streamStore : streamStores)
		{
			IDvrManifest manifest = streamStore.getManifest();
			if (manifest == null)
				continue;

			long fromTimeMs = getFirstEntryTime(timeScale, manifestType, manifest);
			if (-1 == fromTimeMs)
				continue;
			if (-1 == earliestStartMs)
			{
				earliestStartMs = fromTimeMs;
			}
			else
			{
				earliestStartMs = Math.min(earliestStartMs, fromTimeMs);
			}
		}
		return earliestStartMs;
	}

	// Returns the time of the latest entry across all the stores
	private final long getLatestEnd(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType)
	{
		long latestEndMs = -1;
		for (IDvrStreamStore streamStore : streamStores)
		{
			IDvrManifest manifest = streamStore.getManifest();
			if (manifest == null)
				continue;

			long toTimeMs = getLastEntryTime(timeScale, manifestType, manifest);
			if (-1 == toTimeMs)
				continue;
			if (-1 == latestEndMs)
			{
				latestEndMs = toTimeMs;
			}
			else
			{
				latestEndMs = Math.max(latestEndMs, toTimeMs);
			}
		}
		return latestEndMs;
	}
}
