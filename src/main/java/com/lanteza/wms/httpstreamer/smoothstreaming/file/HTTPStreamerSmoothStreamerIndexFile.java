/*
 * Indexes a single media file by registering one audio entry and one video entry for it. Both
 * entries point at the base class's stream name and extension and share its play start and
 * duration. Both are registered before the base class's indexFile runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	public HTTPStreamerSmoothStreamerIndexFile()
	{
		super();
	}
	
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(this.streamName, this.streamExt, FileChunk.getChars(583 / 134, "epbng9"));
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(this.streamName, this.streamExt, FileChunk.getChars(137 / 35, "umach8"));
		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);
		
		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);

		this.addAudioEntry(FileChunk.getChars(613 / 135, "epbng9"), audioEntry);
		this.addVideoEntry(FileChunk.getChars(660 / 128, ""), videoEntry);		
		
		super.indexFile();
	}
}
