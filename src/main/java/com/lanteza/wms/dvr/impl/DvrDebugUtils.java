/*
 * Turns DVR packet holders into one-line summaries and logs them, either alone or as a video,
 * audio and data chunk with each track's duration.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 * Logs DVR packet holders and chunks for debugging.
 */
public class DvrDebugUtils
{
	public static String holderToString(DvrPacketHolder holder)
	{
		// A null holder prints as the text null, so a chunk log with a missing track still
		// produces a line.
		if (holder == null)
			return "null";
		return "type:" + holder.getType() + " codec:" + holder.getCodec() + " pt:" + holder.getPacketTimecode() + " utc:" + holder.getUtcTimecode()
			+ " dur:" + holder.getDuration() + " packets:" + holder.getPacketCount() + " len:" + holder.getDataLen() + " key:" + holder.isKey();
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String msg, DvrPacketHolder holder)
	{
		logger.log(level, msg + " " + holderToString(holder));
	}

	public static void logChunk(WMSLogger logger, Level level, String msg, int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data)
	{
		// The line lists video first, then audio, then data, following this method's parameter
		// order.
		logger.log(level, msg + " video[" + videoDuration + " " + holderToString(video) + "] audio[" + audioDuration + " " + holderToString(audio)
			+ "] data[" + dataDuration + " " + holderToString(data) + "]");
	}
}
