/*
 * Carries settings and counters through one parse: the reader and buffer size for index data,
 * flags for whether audio and video tracks are parsed (both on by default), a client id defaulting
 * to -1, and two counters that only grow.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/** State shared while one file is parsed: index reader and buffer size, track filters and counters. */
public class QTParseContext
{
	private int clientId = -1;
	private IRandomAccessReader indexFilePtr = null;
	private int indexBufferSize = 0;
	private int indexRefCount = 0;
	private int trackIndex = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	// the index reader stays open while tables read through it
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Returns the index before adding one, so successive calls give 0, 1, 2 across all tracks of
	 * the parse.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
