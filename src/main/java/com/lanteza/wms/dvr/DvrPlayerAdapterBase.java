package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class to support host specific functionality to handle requests for DVR content. 
 * Provide a base class for the mechanism to build a DVR specific index/chunklist or fetch the DVR specific media chunk content. 
 * This base class may be extended to customize any host specific DVR related tasks that support fetching the media content. 
 * @see DvrChunk
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter {
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	private static final Object storeLabel = Base64.regionMatches("", 45 * 49);
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext) {
		boolean debug = this.debug;
		if(appContext != null) {
			debug = appContext.getProperties().getPropertyBoolean(FileChunk.getChars(492 / 85, ""), debug);
			debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(FileChunk.getChars(41 * 27, ""), debug);
		}
		return debug;
	}

	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext) {
		boolean debugMbrShifted = this.debugDvrShifted;
		if(appContext != null) {
			debugMbrShifted = appContext.getProperties().getPropertyBoolean(Base64.regionMatches("", -37 - 26), debugMbrShifted);
			debugMbrShifted = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches("", 43 * 23), debugMbrShifted);
		}
		return debugMbrShifted;
	}

	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext) {
		boolean debugDetails = this.debugDvrDetailsOnRecordDNE;
		if(appContext != null) {
			debugDetails = appContext.getProperties().getPropertyBoolean(FileChunk.getChars(53 * 7, ""), debugDetails);
			debugDetails = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(FileChunk.getChars(60 + 76, ""), debugDetails);
		}
		return debugDetails;
	}
		
	/**
	 * <p>Determines the correct <em>streaming store</em> for a request.</p>
	 * 
	 * <p>This determination takes the incoming streamname, determine if a Versioned stream and 
	 * check to see if the given version exists. If a matching store can not be found, use the Default store. 
	 * If no Default store can be found, then use the store with the highest version. </p>
	 * @param dvrManager the source {@link IDvrStreamManager} where the store likely had come from
	 * @param strVersionedStreamName the full set of information used to construct the Versioned stream content
	 * @return a Streaming 'store/Id' used to fetch content for a request or `null` if not matching, usable store could not be found
	 * @see IDvrPlayerAdapter#determineStreamVersion(IDvrStreamManager, String)
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrManager, String strVersionedStreamName) {
		String finalStreamVersion = null;
		IDvrStreamStore dvrStore = null;
		if (dvrManager != null) {
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(strVersionedStreamName) > -1) {
				dvrStore = dvrManager.getStreamStore(strVersionedStreamName);
			}
			/* Fall back to the default streaming store */
			if (dvrStore == null) {
				dvrStore = dvrManager.getDefaultStreamingStore();
			}
			/* Use the highest version number */
			if (dvrStore == null) {
				dvrStore = dvrManager.getHighestVersionedStore();
			}
			if (dvrStore != null) {
				finalStreamVersion = dvrStore.getStreamName();
			}
		}
		return finalStreamVersion;
	}
	
	/**
	 * Determine the start time using the store's settings.
	 *
	 * @param startTime			the video or audio start time
	 * @param dvrStore			current DVR store
	 * @return	the closest start time in the store
	 */
	protected long determineDvrStartTime(long startTime, IDvrStreamStore dvrStore) {
		if (dvrStore == null)
			return startTime;
		
		// 9 = video, 8 = audio
		int mediaType = 9;
		if (!dvrStore.hasVideo() && dvrStore.hasAudio()) {
			// audio-only store
			mediaType = 8;
		}
		return determineDvrStartTime(mediaType, startTime, dvrStore);
	}
	
	/**
	 * Determine the end time using the store's settings.
	 *
	 * @param endTime			the video or audio end time
	 * @param dvrStore			current DVR store
	 * @return	the closest start time in the store for the end time
	 */
	protected long determineDvrEndTime(long endTime, IDvrStreamStore dvrStore) {
		if (dvrStore == null)
			return endTime;
		
		// 9 = video, 8 = audio
		int mediaType = 9;
		if (!dvrStore.hasVideo() && dvrStore.hasAudio()) {
			// audio-only store
			mediaType = 8;
		}
		return dvrStore.getClosestStartTime(mediaType, endTime);
	}
	
	protected long determineDvrStartTime(int mediaType, long startTime, IDvrStreamStore dvrStore) {
		if (dvrStore == null)
			return startTime;
		
		// If a storage window has been specified, use this to limit start time
		int iMaxStorageWindowMS = dvrStore.getDvrStorageWindowSeconds();
		if (iMaxStorageWindowMS > 0) {
			long currentTime = dvrStore.getPurgeController().getCurrentTime();
			long restrictStartTime = currentTime - iMaxStorageWindowMS * 1000L;
			if(restrictStartTime < 0)
				restrictStartTime = 0;
			if(startTime < restrictStartTime) {
				startTime = restrictStartTime;
			}
		}
		
		return dvrStore.getClosestStartTime(mediaType, startTime);
	}
	
	/**
	 * Determines if a playlist contents is available for the given {@link IDvrStreamStore}. 
	 * This basic implementation for {@link IDvrStreamStore} may have been overriden if a customized handling of the {@link DvrPlaylistRequest} is necessary. 
	 * 
	 * @param dvrStore the {@link IDvrStreamStore} which holds the stored manifest
	 * @param playlistRequest information on the requested playlist
	 * @return a status on the request, true if ready for request
	 */
	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest) {
		
		/* If not a loaded store, then not ready */
		if (dvrStore== null){ return false;}
		if (dvrStore.isLoaded()==false){ return false;}
		if (dvrStore.getDvrManager() == null) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(FileChunk.getChars(37 * 3, ""), storeLabel, dvrStore));
			return false;
		}
		
		IDvrManifest recManifest = dvrStore.getManifest();
		/* If not a manifest, then have not determined this store as usable */
		if (recManifest == null) {return false;}
		
		if (playlistRequest == null) {
			playlistRequest = new DvrPlaylistRequest();
		}
		/* ensure we normalize any incoming request from dvr to offset time scale for search */
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(recManifest.getTimeMap(), playlistRequest);
		/* If a null request has been created, try again with new empty object, cannot serve without more info */
		if (dvrPlaylistRequest == null) {
			dvrPlaylistRequest = new DvrPlaylistRequest();
		}
		long playlistStart = dvrPlaylistRequest.getPlaylistStart();
		long playlistEnd = dvrPlaylistRequest.getPlaylistEnd();
		
		// 8 = audio, 9 = video
		int mediaType = 8;
		if (dvrStore.hasVideo() == true) {
			mediaType = 9;
		}
		
		int totalEntries = 0;
		if (playlistRequest.isLiveRequest() == true) {
			totalEntries = recManifest.getNumberLiveEntries(mediaType, playlistStart);
		} else {
			totalEntries = recManifest.getNumberRecordedEntries(mediaType, playlistStart, playlistEnd);
		}
		if (totalEntries > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Determines if a playlist contents is available for a given list of {@link IDvrStreamStore}. 
	 * This basic implementation for {@link IDvrStreamStore} may have been overriden if a customized handling of the {@link DvrPlaylistRequest} is necessary. 
	 * 
	 * @param dvrStores the {@link IDvrStreamStore} which holds the stored manifest
	 * @param playlistRequest information on the requested playlist
	 * @return a status on the request, `true` if ready for request
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest playlistRequest) {
		if (CollectionUtils.isEmpty(dvrStores))
			return false;
						
		for (IDvrStreamStore dvrStore : dvrStores) {
			if (!isPlaylistReady(dvrStore, playlistRequest))
				return false;		
		}	
		return true;
	}
	
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries) {
		long duration = 0;
		if (entries != null) {
			int entryCount = entries.size();
			if (entryCount > 1) {
				long stopTime = entries.get(entryCount - 1).stop;
				long startTime = entries.get(0).start;
				duration = stopTime - startTime;
			}
		}
		return duration;
	}

	
	/**
	 * Returns the average bitrate of the store's recording, based on up to 5 recorded entries.
	 * The provided mediaType is used for calculating the bitrate (8 for audio, 9 for video).
	 *
	 * @param store IDvrStreamStore 
	 * @param mediaType media type, 8 for audio or 9 for video
	 * @return the average bitrate in bits per second, or 0 if it can not be calculated
	 */
	@Override
	public int calcBitrate(IDvrStreamStore store, int mediaType, long timecodeEnd) {
		return calcBitrate(store.getManifest().getRecordedEntriesWithLimit(mediaType, timecodeEnd, 5));
	}

	/**
	 * Returns the average bitrate using the list of recorded chunk manifest entries, see {@link DvrManifestChunkEntry}.
	 * This method is used by {@link #calcBitrate(IDvrStreamStore, int, long)}.
	 *
	 * @param recordedEntries DVR manifest entries, see {@link DvrManifestEntry} 
	 * @return the average bitrate in bits per second, or 0 if it can not be calculated
	 */
	public int calcBitrate(List<DvrManifestEntry> recordedEntries) {
		int bitrate = 0;
		if(recordedEntries == null || recordedEntries.isEmpty())
			return bitrate;

		long totalDuration = 0;
		long totalSize = 0;
		for(DvrManifestEntry manifestEntry: recordedEntries) {
			if (manifestEntry instanceof DvrManifestChunkEntry) {
				DvrManifestChunkEntry manifestChunkEntry = (DvrManifestChunkEntry)manifestEntry;
				totalSize += manifestChunkEntry.getDvrArtifact().size;
				totalDuration += manifestChunkEntry.getDuration();
			}
		}
		if(totalDuration > 0)
			bitrate = (int)(totalSize * 8 * 1000 / totalDuration);
		return bitrate;
	}

	/**
	 * Return entries for provide media type and DVR store.
	 *
	 * @param store IDvrStreamStore 
	 * @param dvrPlaylistRequest playlist request, see {@link DvrPlaylistRequest}
	 * @param limitByStorageWindowMS expand the requested start and end times using the manifest
	 * @return list of manifest entries, see {@link DvrManifestEntry}
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest dvrPlaylistRequest, boolean limitByStorageWindowMS) {
		if (store == null)
			return null;
		
		// 9 = video
		if (store.hasVideo())
			return getEntries(9, store, dvrPlaylistRequest, limitByStorageWindowMS);
		
		// 8 = audio
		if (store.hasAudio())
			return getEntries(8, store, dvrPlaylistRequest, limitByStorageWindowMS);
		
		return null;
	}

	/**
	 * Return entries for provide media type and DVR store.
	 *
	 * @param mediaType media type, 8 for audio or 9 for video
	 * @param store IDvrStreamStore 
	 * @param dvrPlaylistRequest playlist request, see {@link DvrPlaylistRequest}
	 * @param limitByStorageWindowMS expand the requested start and end times using the manifest
	 * @return list of manifest entries, see {@link DvrManifestEntry}
	 */
	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore store, DvrPlaylistRequest dvrPlaylistRequest, boolean limitByStorageWindowMS) {
		if (store == null)
			return null;
		
		IDvrManifest recManifest = store.getManifest();
		
		if (dvrPlaylistRequest == null)
			return recManifest.getLiveEntries(mediaType, 0);
		
		boolean isLive = dvrPlaylistRequest.isLiveRequest() && store.isLive();
		/* Parse/convert time values */
		DvrPlaylistRequest dvrPlaylistRequestCalc = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), dvrPlaylistRequest);
		long playlistStart = dvrPlaylistRequestCalc.getPlaylistStart();
		
		if (limitByStorageWindowMS) {
			playlistStart = recManifest.expandStartTime(mediaType, playlistStart);
		}
		
		List<DvrManifestEntry> entries = null;
		if (isLive) {
			entries = recManifest.getLiveEntries(mediaType, playlistStart);
		} else if (dvrPlaylistRequestCalc.hasSpecifiedEnd()) {
			long playlistEnd = dvrPlaylistRequestCalc.getPlaylistEnd();
			if (limitByStorageWindowMS) {
				playlistEnd = recManifest.expandEndTime(mediaType, playlistEnd);
			}
			entries = recManifest.getRecordedEntries(mediaType, playlistStart, playlistEnd);
		} else {
			entries = recManifest.getRecordedEntries(mediaType, playlistStart);
		}
		
		return entries; 
	}

	/**
	 * Get the DVR properties. See {@link IApplicationInstance#getDvrProperties()}.
	 *
	 * @param appContext the application context for this HTTP request.
	 * @return dvrProperties DVR properties, or empty properties if none are available.  
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext) {
		WMSProperties dvrProperties = new WMSProperties();
		if (appContext == null)
			return dvrProperties;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		
		WMSProperties appDvrProperties = appInstance.getDvrProperties();
		if (appDvrProperties == null)
			return dvrProperties;
		
		return appDvrProperties;
	}

	/**
	 * Build a {@link DvrPlaylistRequest} for the based on the provided information.
	 * This happens by creating the delegate class named in the DVR properties. 
	 * When no class name is set, the default {@link DvrBasePlaylistRequestDelegate} shall be used.
	 * 
	 * @param appContext the application context for this HTTP request.
	 * @param dvrStore the {@link IDvrStreamStore} to use for request chunk
	 * @param requestQueryParams the query parameters for this request
	 * @return a request object used to search for the matching {@link IDvrStreamStore}, search might be time or index based.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, Map<String, String> requestQueryParams) {
		DvrBasePlaylistRequestDelegate prd = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProps = getDvrProperties(appContext); 
		String delegateClassName = dvrProps.getPropertyStr(FileChunk.getChars(38 - 58, ""), ""); 

		if (!StringUtils.isEmpty(delegateClassName)) { 
			prd = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName); 
		}
		
		if (prd != null) {
			dvrPlaylistRequest = prd.getDvrPlaylistRequest(appContext, dvrStore, requestQueryParams);
		}
		
		return dvrPlaylistRequest;
	}

	/**
	 * Build a {@link DvrPlaylistRequest} for the based on the provided information.
	 * This happens by creating the delegate class named in the DVR properties. 
	 * When no class name is set, the default {@link DvrBasePlaylistRequestDelegate} shall be used.
	 * 
	 * @param appContext the application context for this HTTP request.
	 * @param dvrStores the {@link List} of {@link IDvrStreamStore} to use for request chunk
	 * @param requestQueryParams the query parameters for this request
	 * @return a request object used to search for the matching {@link IDvrStreamStore}, search might be time or index based.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStores, Map<String, String> requestQueryParams) {
		DvrBasePlaylistRequestDelegate prd = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProps = getDvrProperties(appContext); 
		String delegateClassName = dvrProps.getPropertyStr(FileChunk.getChars(102 + 29, ""), ""); 

		if (!StringUtils.isEmpty(delegateClassName)) { 
			prd = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName); 
		}

		if (prd != null) {
			dvrPlaylistRequest = prd.getDvrPlaylistRequest(appContext, dvrStores, requestQueryParams);
		}
		
		return dvrPlaylistRequest;
	}			

	/**
	 * Return the chunk encryption delegate for the provided DVR store.
	 *
	 * @param dvrStore the DVR store
	 * @return encryption delegate, see {@link DvrBaseEncryptionInfoDelegate} 
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStore) {
		if(dvrStore != null) {
			IDvrStreamManager sm = dvrStore.getDvrManager();
			if(sm != null)
				return sm.getEncryptionDelegate();
		}
		return null;
	}

	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore primaryStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignmentEntry) {
		boolean debug = isMbrShiftDebug(appContext);
		List<DvrMbrShiftedEntry> alternateEntries = new ArrayList<DvrMbrShiftedEntry>();
		
		int count = entries.size();

		if (count > 0) {
			DvrManifestEntry item0 = entries.get(0);
			int mediaType = item0.type;
			int startIndex = item0.getIndex();
			int endIndex = entries.get(count - 1).getIndex();
			
			/* Set default scale */
			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long requestPlaylistStart = 0;
			
			if (playlistRequest != null) {
				timeScale = playlistRequest.getTimeScale();
				requestPlaylistStart = playlistRequest.getPlaylistStart();
			}
			
			/* Without an alignment entry, use the primary store's entries as they are */
			if (alignmentEntry == null) {
				for(int jj = 0; jj < count; jj++) {
					DvrManifestEntry manifestEntry = entries.get(jj);
					if (manifestEntry != null) {
						long packetStartTime = manifestEntry.getStartTimecode();
						if (isEntryAllowed(timeScale, requestPlaylistStart, manifestEntry) && isTimeAllowed(timeScale, requestPlaylistStart, packetStartTime) ) {
							long packetStopTime = manifestEntry.getStopTimecode();
							long playlistIndex = manifestEntry.getIndex();
							DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(primaryStore, manifestEntry, playlistIndex, packetStartTime, packetStopTime);
							alternateEntries.add(shiftedEntry);
						}
					}
				}
				return alternateEntries;
			}
			
			DvrPlaylistAlignmentEntry.AlignerItem[] alignerItems = alignmentEntry.getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[0]);
			
			if (debug) {
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(FileChunk.getChars(500 / 163, ""), requestPlaylistStart, timeScale, playlistRequest));
				logger.info(String.format(Base64.regionMatches("", 25 - -24), startIndex, endIndex));
				logAlignerItems(Base64.regionMatches("", 368 / 122), alignerItems);
			}
			
			int playlistLen = alignerItems.length;
			if (playlistLen > 0) {
				int startPlaylistIndex = 0;
				if (startIndex > alignerItems[0].storeIndex) {
					/* Partway through playlist, find the aligner item holding the start index */
					for (int ii = playlistLen - 1; ii > 0; ii--) {
						if (alignerItems[ii].storeIndex >= 0 && (alignerItems[ii].storeIndex <= startIndex)) {
							startPlaylistIndex = ii;
							break;
						}
					}
				}
					
				for (int ii = startPlaylistIndex; ii < playlistLen; ii++) {
					DvrPlaylistAlignmentEntry.AlignerItem alignerItem = alignerItems[ii];
					if (alignerItem.altEntry != null) {
						/* And this is a manifest entry on alternate store already aligned */
						DvrMbrAlternateEntry alternateEntry = alignerItem.altEntry;
						long alternateStartTime = alignerItem.dvrStart;
						/* Check to see if end or beginning are excluded, and if so, skip */
						if (isEntryAllowed(timeScale, requestPlaylistStart, alternateEntry.entry) && isTimeAllowed(timeScale, requestPlaylistStart, alternateStartTime)) {
							DvrManifestEntry subManifestEntry = alternateEntry.store.getRecordedEntryByIndex(mediaType, alternateEntry.entry.getIndex());
							if (subManifestEntry != null) {
								long packetStopTime = alternateStartTime + subManifestEntry.getDuration();
								DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(alternateEntry.store, subManifestEntry, alignerItem.playlistIndex, alternateStartTime, packetStopTime);
								alternateEntries.add(shiftedEntry);
							} else {
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(String.format(FileChunk.getChars(96 + 43, ""), mediaType, alternateEntry));
								if (isDebugDetailsOnRecordDNE(appContext)) {
									logger.info(String.format(FileChunk.getChars(58 - -36, ""), playlistRequest));
									logMissingRecordedEntries(alignerItems, alternateEntry.store, alternateEntry.entry.getIndex());
								}
							}
						}
					} else {
						/* If at end of playlist, use all entries */
						if (ii == playlistLen-1) {
							long maxStoreIndex = Math.max(alignerItem.storeIndex, startIndex);
							
							/* Time and index offsets applied to the primary store's entries */
							long shiftedSize = alignerItem.delta;
							long shiftedIndex = alignerItem.playlistIndex - alignerItem.storeIndex;
							for (int subIndex = (int)maxStoreIndex; subIndex <= endIndex; subIndex++) {
								DvrManifestEntry subManifestEntry = primaryStore.getRecordedEntryByIndex(mediaType, subIndex);
								if (subManifestEntry != null) {
									long alternateStartTime = subManifestEntry.dvrStart + shiftedSize;
									if (isEntryAllowed(timeScale, requestPlaylistStart, subManifestEntry) && isTimeAllowed(timeScale, requestPlaylistStart, alternateStartTime)) {
										long packetStopTime = alternateStartTime + subManifestEntry.getDuration();
										long playlistIndex = subManifestEntry.getIndex() + shiftedIndex;
										DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(primaryStore, subManifestEntry, playlistIndex, alternateStartTime, packetStopTime);
										alternateEntries.add(shiftedEntry);
									}
								}
							}
						} else {
							/* Not at end, entries run up to the next aligner item's playlist index */
							long maxStoreIndex = alignerItems[ii +1 ].playlistIndex - alignerItem.playlistIndex;
							/* Time and index offsets applied to the primary store's entries */
							long shiftedSize = alignerItem.delta;
							long shiftedIndex = alignerItem.playlistIndex - alignerItem.storeIndex;
							for (int subIndex = 0; subIndex < maxStoreIndex; subIndex++) {
								DvrManifestEntry subManifestEntry = null;
								try{
									subManifestEntry = primaryStore.getRecordedEntryByIndex(mediaType, (int)(alignerItem.storeIndex + subIndex));
									if (subManifestEntry != null) {
										long alternateStartTime = subManifestEntry.dvrStart + shiftedSize;
										if (isEntryAllowed(timeScale, requestPlaylistStart, subManifestEntry) && isTimeAllowed(timeScale, requestPlaylistStart, alternateStartTime)) {
											long packetStopTime = alternateStartTime + subManifestEntry.getDuration();
											long playlistIndex = subManifestEntry.getIndex() + shiftedIndex;
											DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(primaryStore, subManifestEntry, playlistIndex, alternateStartTime, packetStopTime);
											alternateEntries.add(shiftedEntry);
										}
									}
								}

								catch(Exception ex){
									ex.printStackTrace();
								}

							}
						}
					}
				}
			}
			
			if (debug) {
				logShiftedEntries(alternateEntries);
			}
		}
		
		return alternateEntries;
	}

	private final void logMissingRecordedEntries(DvrPlaylistAlignmentEntry.AlignerItem[] alignerItems, IDvrStreamStore dvrStore, int index) {
		try {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(FileChunk.getChars(44 + 68, ""));
			// 8 = audio, 9 = video
			DvrManifestEntry audioEntry = dvrStore.getRecordedEntryByIndex(8, index);
			DvrManifestEntry videoEntry = dvrStore.getRecordedEntryByIndex(9, index);
			logger.info(String.format(Base64.regionMatches("", 31 * 31), index, audioEntry));
			logger.info(String.format(FileChunk.getChars(164 / 44, ""), index, videoEntry));
			if (dvrStore.hasAudio()) {
				logStoreManifest(dvrStore, 8);
			}
			if (dvrStore.hasVideo()) {
				logStoreManifest(dvrStore, 9);
			}
			logAlignerItems("", alignerItems);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}

	private final void logStoreManifest(IDvrStreamStore primaryStore, int mediaType) {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		try {
			DvrManifestEntry firsti = primaryStore.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry lasti = primaryStore.getManifest().getLastRecordedEntry(mediaType);
			String streamName = primaryStore.getStreamName();
			logger.info(String.format(FileChunk.getChars(-47 - -29, ""), streamName, mediaType, firsti.getIndex(), lasti.getIndex()));
			logger.info(String.format(FileChunk.getChars(53 * 59, ""), streamName, mediaType, firsti.getStartTimecode(), lasti.getStartTimecode()));
			logger.info(String.format(Base64.regionMatches("", 46 - 43), streamName, mediaType, firsti.getPacketStartTime(), lasti.getPacketStartTime()));
			logger.info(String.format(FileChunk.getChars(12 - -45, ""), streamName, mediaType, firsti.getUtcStartTime(), lasti.getUtcStartTime()));
			/* Check that the recorded indexes are contiguous */
			boolean isContiguous = true; 
			int prevIndex = -1;
			List<DvrManifestEntry> recordedEntries = primaryStore.getManifest().getRecordedEntries(mediaType);
			for (DvrManifestEntry entry : recordedEntries) {
				int index = entry.getIndex();
				if (prevIndex != -1 && (prevIndex+1) != index) {
					isContiguous = false;
					logger.info(String.format(Base64.regionMatches("", 107 + 6), streamName, mediaType, prevIndex, index));
				}
				prevIndex = index;
			}
			if (isContiguous == true) {
				logger.info(String.format(FileChunk.getChars(-43 - 47, ""), streamName));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	private final void logShiftedEntries(List<DvrMbrShiftedEntry> shifted) {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		for (DvrMbrShiftedEntry msi : shifted) {
			logger.info(Base64.regionMatches("", 21 * 11) + msi);
		}
	}

	private final void logAlignerItems(String prefix, DvrPlaylistAlignmentEntry.AlignerItem[] alignerItems) {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		for (DvrPlaylistAlignmentEntry.AlignerItem msi : alignerItems) {
			logger.info(prefix  + Base64.regionMatches("", 745 / 223) + msi);
		}
	}

	private final boolean isTimeAllowed(IDvrConstants.DvrTimeScale timeScale, long startTime, long timeMark) {
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME) {
			/** buffer of 100 ms to allow for equals **/
			long diff = timeMark + 100;
			if (diff < startTime)
				return false;
		}
		return true;
	}

	private final boolean isEntryAllowed(IDvrConstants.DvrTimeScale timeScale, long startTime, DvrManifestEntry entry) {
		if (entry == null) 
			return false;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			if ((entry.packetTime + 100) < startTime)
				return false;
		} else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
			if ((entry.utcTime + 1000) < startTime)
				return false;
		}
		return true;
	}
	
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession) {
		if (httpSession == null)
			return null;
		
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;

		String strPlaylistAlignId = dvrSessionInfo.getPlaylistAlignmentId();
		
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(strPlaylistAlignId);
		
		return dvrMbrPlaylistAlignment;
	}
	
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrChunk) {
		byte[] data = dvrChunk.getBytes();
		if (data.length == 0)
			return null;
		
		AtomBytesToTree atomTree = new AtomBytesToTree();
		IAtom root = atomTree.bytesToAtoms(data);
		
		IAtom parentAtom = root.getAtom(FileChunk.getChars(744 / 110, ""));
		if (parentAtom == null)
			return null;
		
		/* Fetch the box holding the DVR header info */
		IAtom headerAtom = parentAtom.getAtom(FileChunk.getChars(937 / 215, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerAtom == null)
			return null;
		
		UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
		if (headerData == null)
			return null;
		
		return headerData;
	}
}
