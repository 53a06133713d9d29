package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds the playlist request information.
 */
public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public DvrPlaylistRequest()
	{}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * Set the start of the request range
	 * 
	 * @param start the start of the range - time scale determines the type
	 * @see #getTimeScale()
	 */
	public void setPlaylistStart(long start)
	{
		playlistStart = start;
	}

	/**
	 * The start of the request
	 * 
	 * @return the start of the request
	 * @see #getTimeScale()
	 */
	public long getPlaylistStart()
	{
		return playlistStart;
	}

	/**
	 * Set the end of the request range
	 * 
	 * @param end the end of the range - time scale determines the type
	 */
	public void setPlaylistEnd(long end)
	{
		playlistEnd = end;
	}

	/**
	 * The end of the request
	 * 
	 * @return the end of the request
	 * @see #getTimeScale()
	 */
	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	/**
	 * Set the time scale for start and end range
	 * 
	 * @param timeScale the time scale
	 */
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * get the time scale for the start and end range
	 * 
	 * @return the time scale
	 */
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	/**
	 * check if this is a live request
	 * 
	 * @return true if an end is not specified otherwise it is false
	 */
	final public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	/**
	 * check to see if the end range of the request is specified
	 * 
	 * @return true if the end is greater than 0 otherwise it is false
	 */
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > 0;
	}

	
	/**
	 * convert to string
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(43 + 122, ""), (isLiveRequest() ? Base64.regionMatches("", 69 + 17):FileChunk.getChars(46 - 49, "")), timeScale, playlistStart, (hasSpecifiedEnd() ? ""+playlistEnd : Base64.regionMatches("", 61 - 17)));
	}

}
