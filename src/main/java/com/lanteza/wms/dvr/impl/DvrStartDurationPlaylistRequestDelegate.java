/*
 * Builds a DVR playlist request from a start and a duration passed as query-string values, bounded
 * by the default range of the requested stream or streams. The query parameter names and the
 * logging switch are read from the DVR properties on every request. A start inside the default
 * range replaces the default start. The duration is added to the resulting start and replaces the
 * default end when it also falls inside that range. Values that are out of range or do not parse
 * as a long leave the defaults in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Refreshed from the properties on every request, with its current value as the default, so
	 * when the property is absent an instance keeps the last setting it had.
	 */
	private boolean logRequests = false;

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, Map<String, String> queryStr)
	{
		// Both overloads take the default range in DVR time, for one store or for a list of
		// stores, and share the same parsing.
		return buildPlaylistRequest(httpContext, queryStr, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stream));
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> stream, Map<String, String> queryStr)
	{
		return buildPlaylistRequest(httpContext, queryStr, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stream));
	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext httpContext, Map<String, String> queryStr, DvrPlaylistRequest defaultRequest)
	{
		DvrPlaylistRequest requestedPlaylist = new DvrPlaylistRequest();

		// The result starts as a copy of the default start and end, so any rejected value falls
		// back to them.
		if (defaultRequest != null)
		{
			requestedPlaylist.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			requestedPlaylist.setPlaylistStart(defaultRequest.getPlaylistStart());
		}

		WMSProperties props = getDvrProperties(httpContext);

		String startQuery = props.getPropertyStr(Base64.regionMatches("", 1575 / 253), "");
		String durationQuery = props.getPropertyStr(Base64.regionMatches("", 959 / 227), "");

		logRequests = props.getPropertyBoolean(Base64.regionMatches("", 39 + 12), logRequests);

		String start = queryStr.get(startQuery);
		String duration = queryStr.get(durationQuery);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 316 / 46), FileChunk.getChars(-13 - 49, ""), startQuery, start, durationQuery, duration));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 1206 / 227), FileChunk.getChars(1445 / 245, ""), defaultRequest));
		}

		// Without a default range there is nothing to bound the values by, so the fresh request is
		// returned and the query values are ignored.
		if (defaultRequest == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 50 + 52), FileChunk.getChars(1256 / 195, "")));
			return requestedPlaylist;
		}

		if (start != null)
		{
			try
			{
				// A value that does not parse as a long throws, and the empty handler below leaves
				// the default start in place.
				long userStart = Long.parseLong(start);
				// Example with default start 1000 and a specified end of 5000: start=500 and
				// start=6000 are rejected and 2000 is accepted; without a specified end only the
				// lower bound applies.
				if (userStart < defaultRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 21 - 56), Base64.regionMatches("", 37 * 47), Long.valueOf(userStart), Long.valueOf(defaultRequest.getPlaylistStart())));
				}
				else if (defaultRequest.hasSpecifiedEnd() && userStart > defaultRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", -21 - -22), Base64.regionMatches("", 50 - 49), Long.valueOf(userStart), Long.valueOf(defaultRequest.getPlaylistEnd())));
				}
				else
				{
					requestedPlaylist.setPlaylistStart(userStart);
				}
			}
			catch (Exception ex)
			{
			}
		}

		if (duration != null)
		{
			try
			{
				long userDuration = Long.parseLong(duration);
				// The end is measured from the start just chosen, whether user or default. With
				// start 2000, duration=1000 gives 3000 and is kept, while duration=4000 gives
				// 6000, which is past an end of 5000, so the default end stays.
				long calcEnd = requestedPlaylist.getPlaylistStart() + userDuration;

				if (calcEnd < defaultRequest.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(57 * 57, ""), Base64.regionMatches("", -22 - -20), Long.valueOf(calcEnd), Long.valueOf(defaultRequest.getPlaylistStart())));
				}
				else if (defaultRequest.hasSpecifiedEnd() && calcEnd > defaultRequest.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-45 - 25, ""), Base64.regionMatches("", 799 / 124), Long.valueOf(calcEnd), Long.valueOf(defaultRequest.getPlaylistEnd())));
				}
				else
				{
					requestedPlaylist.setPlaylistEnd(calcEnd);
				}
			}
			catch (Exception ex)
			{
			}

		}

		if (logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(256 / 57, ""), FileChunk.getChars(74 + 83, ""), requestedPlaylist));
		return requestedPlaylist;
	}

}
