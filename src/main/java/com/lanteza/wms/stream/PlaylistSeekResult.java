/*
 * Carries a seek's outcome: a matched position and timecode, set together by setResults, plus a
 * separate video position and video timecode. The result timecode starts at 0 and the video
 * timecode at -1 until set; both positions start as null.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long resultTimecode = 0;
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long searchTimecode)
	{
	}

	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int seekType, int resultType)
	{
		// Position and timecode are always replaced together.
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
