/*
 * Declares how several per-bitrate stream stores are aligned into one playlist. Alignment entries
 * are added and then looked up by bitrate, and each bitrate maps to its own store. Aligned entries
 * can be found by playlist index or by playlist time, and a store's data index can be mapped back
 * to a playlist index.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment {

	public abstract int getAlignmentType();

	public abstract IDvrConstants.DvrTimeScale getTimeScale();

	public abstract WMSProperties getProperties();

	public abstract Set<Long> getBitRates();

	public abstract IDvrStreamStore getStore(Long bitRate);

	public abstract DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);

	public abstract void add(DvrPlaylistAlignmentEntry playlistAlignment);

	public abstract String getId();

	public abstract int size();

	/**
	 * This lookup takes the bitrate as a String, while getAlignmentByBitrate and getStore take a
	 * Long.
	 */
	public abstract DvrPlaylistAlignmentEntry get(String bitRate);

	/**
	 * The store is passed with the index because the aligned entry is resolved for that particular
	 * store.
	 */
	public abstract DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex);

	public abstract DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long playlistTime);

	public abstract long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long dataIndex);

	public abstract int getMinimumGapSize();

	public abstract Set<Long> getHigherBitRates(Long bitRate);

	public abstract Set<Long> getLowerBitRates(Long bitRate);

}
