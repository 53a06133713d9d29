/*
 * Listener told when a stream's write to a file completes and when FLV metadata is added.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData);
}
