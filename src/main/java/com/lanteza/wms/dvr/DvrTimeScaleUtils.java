/*
 * Rewrites a playlist request into DVR time through the store's time map. A request already in DVR
 * time, or one with no time map, is returned as the same object.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time into DVR time, through a store's time map.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrManifest manifest = (store == null) ? null : store.getManifest();
		return convertToDvrTimeScale((manifest == null) ? null : manifest.getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// Only a positive start is converted, and a zero start is not copied. Converted times are
		// clamped at 0, so a time that maps before DVR zero becomes 0.
		if (request.getPlaylistStart() > 0)
			dvrRequest.setPlaylistStart(Math.max(0, timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale())));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(Math.max(0, timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale())));
		return dvrRequest;
	}
}
