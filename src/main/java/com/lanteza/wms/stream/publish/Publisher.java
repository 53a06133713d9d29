/*
 * Feeds media packets into a clientless stream that belongs to an application instance. Factory
 * methods register each Publisher with its instance while holding the vhost application write
 * lock, and close undoes both the stream and that registration. publish lazily creates the stream
 * through createStream, then either names and starts it or, with a null extension, unpublishes it
 * while keeping the same stream object for reuse. The video, audio and data methods come in two
 * styles: a whole packet with its timecode, or a start call that gives size and timecode followed
 * by incremental add calls. They change the stream under the private lock and record the last and
 * highest timecodes, and data packets can also be handed to the stream's callbacks.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	private String fileExtension = FileChunk.getChars(7 * 13, "");
	private IMediaStream stream = null;
	private boolean defaultAppend = false;
	private String streamType = FileChunk.getChars(106 + 30, "");
	private IApplicationInstance appInstance = null;

	public static Publisher createInstance(IVHost vhost, String appName)
	{
		// Uses a fixed default instance name; the overload below does all the work.
		return createInstance(vhost, appName, Base64.regionMatches("", 43 - -30));
	}
	
	/**
	 * Looks up the application and instance under the vhost write lock, so lookup and registration
	 * happen as one step. It returns null when either lookup finds nothing, and any exception is
	 * logged rather than thrown.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher publisher = null;
		
		IApplication application = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			application = vhost.getApplication(appName);

			if (application != null)
				appInstance = application.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches("", 25 - -32)+appName+Base64.regionMatches("", -53 - 29));
			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				// Registration happens before the lock is released, so other holders of the lock
				// see either no Publisher or one that is already attached.
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 15 + 27)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return publisher;
	}	

	/**
	 * Same registration as above, but for an instance the caller already holds.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches("", 215 / 31)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return publisher;
	}
	
	/**
	 * Private, so instances come only from the factories, which set appInstance and register the
	 * Publisher.
	 */
	private Publisher()
	{
	}

	/**
	 * Guards stream and the timecode fields. Getters, publish, flush and the feed methods all
	 * synchronize on it.
	 */
	private Object lock = new Object();
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Delegates to the two-argument form with a fixed record-mode string.
	 */
	public void publish(String streamExtension)
	{
		publish(streamExtension, FileChunk.getChars(-61 - 22, ""));
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Runs only for streams that implement the timecode-control interface. Other streams keep
	 * their timecodes across unpublish.
	 */
	private final void resetTimecodesIfSupported()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.regionMatches("", 28 + 27));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}

	public void unpublish()
	{
		// A null extension selects the unpublish branch of publish.
		publish(null,null);
	}
	
	/**
	 * Creates the stream only once and reuses it afterwards. Because streamType is read only here,
	 * setStreamType must be called before the first publish to take effect. defaultAppend records
	 * the new stream's append flag, and publish uses it as the starting append setting.
	 */
	public void createStream()
	{
		MediaStreamMap streamMap = appInstance.getStreams();
		if (stream == null)
		{
			stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			defaultAppend = stream.isAppend();
			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.regionMatches("", 17 * 39), "", 200, null);
		}
		
	}
	
	public void publish(String streamExtension, String recordMode) 
	{
		synchronized(lock)
		{
			String streamName = "";

			IApplicationInstance appInstance = this.getAppInstance();
			// Without an instance nothing is created or changed; the call only logs.
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(255 / 66, ""));
				return;
			}
			MediaStreamMap streamMap = appInstance.getStreams();
			
			createStream();
			
			String[] streamInfo;
			// In the unpublish path the stream object itself is kept, and only its name mapping is
			// cleared. A later publish call reuses it under a new name.
			if (streamExtension == null)
			{
				stream.close();
				streamMap.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streamMap.clearStreamName(stream.getName(), stream);
				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.regionMatches("", 184 / 42), "", 200, stream.getName());
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.regionMatches("", 182 / 34), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				
				resetTimecodesIfSupported();
			}
			else
			{	
				String queryStr = "";
				// The decoded extension overwrites the fileExtension field, so it becomes the
				// default for the next decode.
				streamInfo = ModuleUtils.decodeStreamExtension(streamExtension, fileExtension);
				streamName = streamInfo[0];
				fileExtension = streamInfo[1];
	
				boolean hasQuery = (streamName.indexOf(Base64.regionMatches("", 62 + 67)) >= 0);
				int queryStrpos = streamName.indexOf("");
				if (!hasQuery && queryStrpos >= 0)
				{
					queryStr = streamName.substring(queryStrpos+1);
					streamName = streamName.substring(0,queryStrpos);
				}
							
				boolean isRecord = false;
				// recordMode can only turn append on, never off. A null recordMode therefore gives
				// isRecord false and isAppend equal to defaultAppend.
				boolean isAppend = defaultAppend;
				if (recordMode != null)
				{
					if (recordMode.compareToIgnoreCase(Base64.regionMatches("", 57 * 61)) == 0 || recordMode.compareToIgnoreCase(Base64.regionMatches("", -13 - -16)) == 0)
						isRecord = true;
					if (recordMode.compareToIgnoreCase(FileChunk.getChars(-22 - -20, "")) == 0)
						isAppend = true;
				}			
				// A name clash with an existing stream only logs a warning, and publishing
				// continues.
				if (streamMap.getStream(streamName) != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.regionMatches("", 15 - 57) + streamName);
				}
							
				// All flags and names are set before startPublishing and before the two
				// notifications, so anything reacting to them sees the new name, extension and
				// query string.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isRecord);
				stream.setAppend(isAppend);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();
				streamMap.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamName, isRecord, isAppend);
				
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.getChars(37 * 21, ""), "", 200, streamName);

				if (isRecord)
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.getChars(95 - 67, ""), "", 200, streamName);
				}
			}
		}
	}
	
	public void addVideoData(byte[] data, long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}
	
	public void addVideoData(byte[] data, int dataSize, long timecode)
	{
		addVideoData(data, 0, dataSize, timecode);
	}
	
	/**
	 * The null check runs outside the lock, so feeding after close logs and returns. maxTimecode
	 * spans all packet types, while lastVideoTimecode keeps the latest video value even if it is
	 * lower. For example, video at 1000 then audio at 900 leaves max at 1000 and last audio at
	 * 900.
	 */
	public void addVideoData(byte[] data, int dataOffset, int dataSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 15 * 21));
			return;
		}

		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(dataSize);
			stream.startVideoPacket();
			stream.addVideoData(data, dataOffset, dataSize);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Declares the size and timecode of a video packet whose bytes follow through addVideoDataInc.
	 * The byte count actually added is not checked against dataSize.
	 */
	public void startVideoData(int dataSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(-27 - -57, ""));
			return;
		}

		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(dataSize);
			stream.startVideoPacket();			
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void addVideoDataInc(byte []data, int dataOffset, int dataSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(857 / 179, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addVideoData(data,dataOffset,dataSize);
		}
	}	
	
	/**
	 * The audio counterpart of startVideoData; the bytes follow through addAudioDataInc.
	 */
	public void startAudioData(int size, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 6 + 8));
			return;
		}

		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();			
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}		
	}
	
	public void addAudioDataInc(byte []data, int dataOffset, int dataSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 57 * 11));
			return;
		}
		
		synchronized(lock)
		{
			stream.addAudioData(data,dataOffset,dataSize);
		}
	}
	
	public void addAudioData(byte []data, long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}
	
	public void addAudioData(byte []data, int dataSize, long timecode)
	{
		addAudioData(data, 0, dataSize, timecode);
	}
	
	public void addAudioData(byte []data, int dataOffset, int dataSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(1400 / 217, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(dataSize);
			stream.startAudioPacket();
			stream.addAudioData(data,dataOffset,dataSize);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	
	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}
	
	public void addDataData(byte[] data, int dataSize, long timecode)
	{
		addDataData(data, 0, dataSize, timecode);
		
	}
	
	/* below are used to dispatch data events */
	private final void dispatchData(int type, long timecode, byte[] data, int dataOffset, int dataSize)
	{
		try
		{
			((MediaStream) stream).sendDataToCallback(type, timecode, data, dataOffset, dataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(53 - 30, "")+e.toString());
		}			
	}

	/**
	 * The pending fields rebuild one incremental data packet so it can be dispatched whole once
	 * startDataData's declared size is filled.
	 */
	private boolean publishDataEvents = true;
	private int pendingDataOffset = 0; 
	private int pendingDataType = 18;
	private long pendingDataTimecode = 0;
	private byte[] pendingDataBuffer = null;
	
	
	/**
	 * Dispatch runs after the lock is released and passes the caller's own array and offset.
	 */
	public void addDataData(byte[] data, int dataOffset, int dataSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 39 * 63));
			return;
		}
		
		int dataType = 18;
		
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(dataSize);
			stream.startDataPacket();
			stream.addDataData(data,dataOffset,dataSize);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		if (publishDataEvents)
			dispatchData(dataType, timecode, data, dataOffset, dataSize);
	}
	
	public void startDataData(int dataSize, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches("", 451 / 67));
			return;
		}
		
		int dataType = 18;
		
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(dataSize);
			stream.startDataPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		// Allocates a fresh buffer of the declared size. Any unfinished packet still pending is
		// dropped.
		if (publishDataEvents)
		{
			pendingDataOffset = 0;
			pendingDataType = dataType;
			pendingDataTimecode = timecode;
			pendingDataBuffer = new byte[dataSize];
		}		
	}	
	
	public void addDataDataInc(byte[] data, int dataOffset, int dataSize)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(21 * 37, ""));
			return;
		}

		synchronized(lock)
		{
			stream.addDataData(data,dataOffset,dataSize);
		}

		// A chunk is copied only if it fits. With a declared size of 10, chunks of 4 and 6 fill
		// the buffer to offset 10, which triggers dispatch and clears the buffer. A chunk of 7
		// after the 4 would reach 11, so it is written to the stream but left out of the buffer.
		if (publishDataEvents && pendingDataBuffer != null)
		{
			if (pendingDataOffset+dataSize <= pendingDataBuffer.length)
			{
				System.arraycopy(data, dataOffset, pendingDataBuffer, pendingDataOffset , dataSize);
				pendingDataOffset += dataSize;
				if (pendingDataOffset >= pendingDataBuffer.length)
				{
					dispatchData(pendingDataType, pendingDataTimecode, pendingDataBuffer, 0, pendingDataBuffer.length);
					pendingDataOffset = 0;
					pendingDataBuffer = null;
				}
			}
		}		
	}
	
	/**
	 * Does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Removes the stream and unregisters this publisher from its application instance.
	 */
	public void close()
	{
		// Removes the stream from the map by its source and nulls the field, so later feed calls
		// log and return. The unregistration then runs outside the private lock, under the vhost
		// write lock.
		synchronized(lock)
		{
				
			if (stream != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
				{
					MediaStreamMap streamMap = appInstance.getStreams();
					streamMap.removeStream(stream.getSrc());
				}

				stream = null;
			}
		}
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(19 * 25, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}		
		
	}
	
	/**
	 * The last-timecode fields stay at -1 until a packet of that type arrives; maxTimecode starts
	 * at 0.
	 */
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}
	
	/**
	 * Returns true if data packets are also dispatched to the stream's data callbacks (defaults to true).
	 */
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * Sets whether data packets are also dispatched to the stream's data callbacks.
	 * 
	 * @param publishDataEvents
	 */
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		// The flag is read without the lock. Switching it off stops both whole-packet dispatch and
		// the filling of any pending buffer.
		this.publishDataEvents = publishDataEvents;
	}
	
}
