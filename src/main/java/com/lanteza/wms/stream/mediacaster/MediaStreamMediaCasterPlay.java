/*
 * Handles live playback for a stream fed through a MediaCaster. init reads a type name from the
 * parent stream's properties, looks up the matching MediaCaster definition and keeps the
 * application instance's MediaCaster stream map. startPlay and switchPlay register this player in
 * that map before delegating to the live-play base. close delegates first and unregisters
 * afterwards. Each of these touches the map only when the parent reports a MediaCaster play. The
 * two play overloads rebuild an id from the parent's name, packetizer and repeater, and play the
 * stream found under that id.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default type name, replaced in init when the parent's properties hold a value for the type
	 * key.
	 */
	protected String mediaCasterType = FileChunk.getChars(657 / 95, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap playlist)
	{
		super.init(stream, playlist);
		
		// read the mediacaster play configuration
		WMSProperties props = getParent().getProperties();
		if(props != null)
		{
			mediaCasterType = props.getPropertyStr(Base64.regionMatches("", 75 + 18), mediaCasterType);
		}
		
		IApplicationInstance appInstance = playlist.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is only logged, so mediaCasterDef stays null and later
		// register/unregister calls receive null.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if(mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.getChars(60 + 120, "")+ mediaCasterType);
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(28 + 34, ""));
		
		// register this player with the MediaCaster stream map
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}
	
	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(17 * 43, ""));
		
		// register this player with the MediaCaster stream map
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(21 * 15, ""));

		// The base close runs before unregistering, so the player is still in the map while the
		// base shuts it down.
		super.close();
		
		// unregister this player from the MediaCaster stream map
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	
	public int play(OutputStream outstr, AMFObj data, AMFObj namingAmf, AMFObj response, long[] bytesGenerated)
	{
		IMediaStream inputStream = getParent();

		// The id must match the key the stream was stored under in the parent's stream collection,
		// or the lookup finds nothing.
		String inputPlayName = MediaCasterItem.getIdString(inputStream.getName(), inputStream.getLiveStreamPacketizer(), inputStream.getLiveStreamRepeater());
		IMediaStream newPlayStream = getParent().getStreams().getStream(inputPlayName);
		if(newPlayStream != null)
		{
			return super.play(newPlayStream, outstr, data, namingAmf, response, bytesGenerated);
		}
		// No stream under that id means nothing is played, and 0 is returned.
		return 0;
	}
	
	public boolean play()
	{
		IMediaStream inputStream = getParent();
		
		String inputPlayName = MediaCasterItem.getIdString(inputStream.getName(), inputStream.getLiveStreamPacketizer(), inputStream.getLiveStreamRepeater());
		IMediaStream newPlayStream = getParent().getStreams().getStream(inputPlayName);
		if(newPlayStream != null)
		{
			return super.play(newPlayStream);
		}
		return false;
	}
		
}
