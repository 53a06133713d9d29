/*
 * Serves a stored media file as a Cupertino index by wrapping a media reader that can index the
 * file and fill chunks. init builds a disconnected stream for the file and reads encryption
 * settings. open creates the reader, and indexFile lets it build the item list and then attaches
 * encryption info to each item. fillChunk fills and, when needed, encrypts one chunk per request.
 * Every access to the reader goes through one lock object, so close can drop the reader while
 * other calls are running.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set by open and cleared by close; while it is null, indexFile and fillChunk skip the reader.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Guards every read and write of mediaReader.
	 */
	private Object lock = new Object();
	private String encUrlBase = null;
	private String encKeyUrl = null;
	/**
	 * Header and footer ID3 frames come in two pairs, one for full chunks and one for audio-only
	 * chunks; fillChunk and getID3Bitrate pick a pair by the audioOnly flag.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerAudioFrames = new ID3Frames();
	private ID3Frames footerAudioFrames = new ID3Frames();
	/**
	 * When true, keys come from module callbacks rather than from encUrlBase or the stored stream
	 * key.
	 */
	private boolean vodEncryptionEnabled = false;
	private String requestUri = null;
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, indexItem, chunk, audioOnly);
		
		ID3Frames headerFrames = audioOnly?headerAudioFrames:this.headerFrames;
		ID3Frames footerFrames = audioOnly?footerAudioFrames:this.footerFrames;
		ICupertinoEncryptor encryptor = null;
        CupertinoEncInfo encInfo = indexItem.getEncInfo();
        if (encInfo != null)
        {
        	// The callback with stage value 3 lets modules adjust encInfo for this chunk index
        	// before the encryptor is built from it.
        	if (vodEncryptionEnabled)
        	{
    			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
        	}

            encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
            encryptor.init(encInfo, chunk.getChunkIndex(), chunk.getStreamMode());
        }
        
		// If open failed or close has run, the chunk is left unfilled, but listeners still get
		// both the start and end notifications.
		synchronized (lock) {
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, indexItem, chunk, audioOnly, headerFrames, footerFrames, encryptor);
		}
		
        
        // The reader is handed the encryptor; the whole filled chunk is encrypted here only when
        // isChunkEncryptor is true.
        if (encryptor != null && encryptor.isChunkEncryptor())
        	LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
        // Closed after use whether or not it encrypted anything.
        if (encryptor != null)
        	encryptor.close();
        
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, audioOnly);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestUri, String streamExt, String streamName, long chunkDuration, long chunkDurationTarget)
	{
		// The base init must run first, because appInstance is read next.
		super.init(appContext, httpStreamerSession, requestUri, streamExt, streamName, chunkDuration, chunkDurationTarget);
		
		MediaStreamMap streams = this.appInstance.getStreams();
		// The stream is disconnected rather than published live; the media reader is later
		// initialised against it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		this.requestUri = requestUri;
		
		WMSProperties hprops = appContext.getProperties();
		WMSProperties aprops = appInstance.getProperties();
		
		// Each setting is read from the HTTP streamer context first and then from the application
		// instance, so an application value overrides it; the field's previous value is the
		// default.
		encUrlBase = hprops.getPropertyStr(FileChunk.getChars(437 / 144, ""), encUrlBase);
		encUrlBase = aprops.getPropertyStr(FileChunk.getChars(47 - 44, ""), encUrlBase);
		encKeyUrl = hprops.getPropertyStr(FileChunk.getChars(52 - 19, ""), encKeyUrl);
		encKeyUrl = aprops.getPropertyStr(Base64.regionMatches("", 11 * 25), encKeyUrl);
		vodEncryptionEnabled = hprops.getPropertyBoolean(Base64.regionMatches("", 615 / 154), vodEncryptionEnabled);
		vodEncryptionEnabled = aprops.getPropertyBoolean(FileChunk.getChars(19 * 45, ""), vodEncryptionEnabled);
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		IHTTPStreamerCupertinoIndexItem indexItem = null;
		
		// The reader fills the items list that the loop below walks.
		synchronized (lock) {
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		CupertinoEncInfo encInfo = null;
		
        // streamKey is used only in the log lines below.
        String streamKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
        
		// One of three sources sets the base encryption info: a module callback with stage value
		// 1, a key from the virtual host context with a URL built on encUrlBase, or stored info
		// for the stream.
		if (vodEncryptionEnabled)
		{
			encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1, 1);
			
			// Invalid callback results leave this.encInfo unchanged.
			if (encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				this.encInfo = encInfo;
			}
		}
		else
		{
	        if (encUrlBase != null)
	        {
	        	byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
	        	if (encKey != null)
	        	{
	                if (httpSession != null)
	                	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
	
	                String encinfoUrl = encUrlBase;
	                if (!encinfoUrl.endsWith(""))
	                	encinfoUrl += "";
	                // The key URL combines the base, application name, instance name and
	                // URL-encoded request URI.
	                encinfoUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(requestUri)+FileChunk.getChars(777 / 158, "");
	                
	                encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encinfoUrl);
	                encInfo.setInternal(true);
	                
	                this.encInfo = encInfo;
	        	}
	        }
	        else
	        {
	        	// May return null, which leaves the file unencrypted.
	        	encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
	        	this.encInfo = encInfo;
	        }
		}
		
		if (this.encInfo != null)
		{
			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(24 - -14, "")+streamKey+Base64.regionMatches("", 15 - 1)+this.encInfo.getEncKey().substring(28)+FileChunk.getChars(-45 - -24, "")+this.encInfo.getEncUrl());				
			}
			else if (this.encInfo.getEncMethod() == 100 || this.encInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches("", 579 / 108)+streamKey+Base64.regionMatches("", 19 + 3)+CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));						
			}
		}
		
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		long indexID = 0;
		CupertinoEncInfo encInfoNew = this.encInfo;
		while (iter.hasNext())
		{
			indexItem = iter.next();
			
			// Each item passes a clone of the base info to the stage 2 callback with an ID counted
			// from 1. The result replaces the current info only if it is valid and differs, and it
			// stays in force for later items. For example, items 1 and 2 keep the base info, and
			// if item 3 returns a valid new key K, items 3 onward use K until another item returns
			// a different valid one.
			if (vodEncryptionEnabled)
			{
				encInfo = null;
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();
				
				indexID += 1;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, indexID, 2);
				if (encInfo.isValid() && !encInfo.equals(encInfoNew))
				{
					encInfo.setEncMethodIfNotSet();
					encInfoNew = encInfo;
				}
			}

			// Without VOD encryption, every item shares this.encInfo.
			indexItem.setEncInfo(encInfoNew);
		}
	}
	
	@Override
	public void close()
	{
		super.close();

		try {
			synchronized (lock) {
				if (mediaReader != null)
					mediaReader.close();
				// If the reader's close throws, this line is skipped, the field stays set and the
				// error is logged.
				mediaReader = null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.regionMatches("", 41 - 18)+e.toString());
		}
	}
	
	@Override
	public void open()
	{
		super.open();
		
		// Reopening first runs close, which also runs the base close.
		synchronized (lock) {
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			// The reader type is chosen by the stream extension plus a suffix.
			String name = streamExt + FileChunk.getChars(332 / 72, "");
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), name);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String strmFileDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, name, strmFileDir, streamName);				
				mediaReader.open(strmFileDir, streamName);
				// Only readers that implement IMediaReaderCupertino can index and fill chunks; any
				// other reader is closed and logged.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (lock) {
						this.mediaReader = (IMediaReaderCupertino)mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.regionMatches("", 59 * 17)+streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.regionMatches("", 1327 / 225)+e.toString());
		}
	}
	
	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		ID3Frames headerFrames = audioOnly?headerAudioFrames:this.headerFrames;
		ID3Frames footerFrames = audioOnly?footerAudioFrames:this.footerFrames;
		int bitrate = 0;
		// A zero target returns 0 and avoids division by zero. Worked example: header 1000 bytes,
		// footer 500 bytes and target 10000 give 800 + 400 = 1200, which is bits per second when
		// the target is in milliseconds.
		if (chunkDurationTarget > 0)
		{
			bitrate = (int)(bitrate + 8L*headerFrames.getSize()*1000L/chunkDurationTarget);
			bitrate = (int)(bitrate + 8L*footerFrames.getSize()*1000L/chunkDurationTarget);
		}
		return bitrate;		
	}
	
	/**
	 * The getters return the fields themselves, so changes made by callers show up in later
	 * chunks.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return headerFrames;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return footerFrames;
	}	

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerAudioFrames;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerAudioFrames;
	}	
}
