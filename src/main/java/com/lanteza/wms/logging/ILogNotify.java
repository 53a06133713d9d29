/*
 * Callback that receives each log event's log4j level, category, stream, event name, message,
 * child id and comment.
 */
package com.lanteza.wms.logging;

import org.apache.log4j.Level;

import com.lanteza.wms.stream.IMediaStream;

public interface ILogNotify
{
	public void onLog(Level lvl, String category, IMediaStream stream, String eventName, String message, int childId, String comment);
}
