/*
 * Pulls a remote ShoutCast-style audio stream over a socket and republishes it as a live,
 * clientless server stream. init reads properties, creates and starts publishing the stream, then
 * resolves the mount name to a URL and queues a Reconnector on the vhost thread pool, which
 * retries connect until a session opens. Bytes arrive in onData and go to a ShoutCastDecoder,
 * which calls back into FrameReceiver; FrameReceiver turns MP3 and AAC frames and metadata into
 * audio and data packets, with timecodes derived from sample counts. Cached metadata packets are
 * handed to newly starting players by MetaDataProvider. The inherited lock guards connection,
 * stream and metadata state, while stateLock guards only the reconnectScheduled and watchdogBusy
 * flags that keep the watchdog and the reconnector apart.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	
	/**
	 * Built lazily by onData and set to null by connect, so each new connection starts decoding
	 * with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Set to null by resetStream, so the next decoder gets a receiver whose timecode and codec
	 * state start over, with firstFrame true and timecode 0.
	 */
	private FrameReceiver frameReceiver = null;
	
	private ShoutCastURL url = null;
	/**
	 * When not null, connect uses this instead of url; teardown clears both.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	
	/**
	 * Gates reconnects: sessionClosed and resetConnection schedule one only when this is true, and
	 * a Reconnector gives up once it is false.
	 */
	private boolean resolved = false;
	/**
	 * Makes sure at most one Reconnector is queued or running; set by scheduleReconnect and
	 * cleared on every exit path of Reconnector.run.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True while doWatchdog runs; a Reconnector that wakes during that time skips its attempt and
	 * sleeps again.
	 */
	private boolean watchdogBusy = false;
	
	/**
	 * Held only around reads and writes of the two flags above, including from inside blocks that
	 * already hold lock.
	 */
	private Object stateLock = new Object();
	
	/**
	 * Latest header metadata packet, replaced by onHeaderData and cleared on each connect;
	 * MetaDataProvider reads it without taking lock.
	 */
	private AtomicReference headerPacket = new AtomicReference(null);
	/**
	 * Metadata packets in arrival order, each stamped with its absolute timecode; guarded by lock,
	 * cleared by connect and trimmed from the front by onStreamStart.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	
	private String characterEncoding = FileChunk.getChars(284 / 87, "");
	/**
	 * Number of MP3 frames merged into one audio packet; a value of 1 or less sends every frame as
	 * its own packet. init may override the default of 4.
	 */
	private int packetBatchSize = 4;
	private int packetCountLimit = 1;
	
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	/**
	 * When false, metadata still reaches the listeners but no AMF packets are built, cached or
	 * written to the stream.
	 */
	private boolean sendOnMetaDataEvents = true;
	
	/**
	 * Remembers the codec parameters of the last MP3 frame put into a batch, so onFrameMP3 can
	 * flush the batch before parameters change; -1 means not yet recorded.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		/**
		 * True once either codec's frequency has been recorded, whether or not the channels and
		 * samples per frame were.
		 */
		public boolean isSet()
		{
			return (mp3Frequency != -1 || aacFrequency != -1);
		}
		
		/**
		 * Matches only when all three values match; any unset field (-1) fails against a real
		 * frame.
		 */
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels);
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels);
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		public void setMP3frequency(int frequency)
		{
			this.mp3Frequency = frequency;
		}
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		public int getMP3channels()
		{
			return mp3Channels;
		}
		public void setMP3channels(int channels)
		{
			this.mp3Channels = channels;
		}
		public int getAACfrequency()
		{
			return aacFrequency;
		}
		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		public void setAACsamplesPerFrame(int samplesPerFrame)
		{
			this.aacSamplesPerFrame = samplesPerFrame;
		}
		public int getAACchannels()
		{
			return aacChannels;
		}
		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}

	
	/**
	 * Collects several MP3 frames into one byte array and writes them as a single audio packet,
	 * with the codec header placed in front of the batch.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int bufferLength = 0;
		int packetCount = 0;
		long timecode = 0;
		int batchSize = 0;
		/**
		 * Timecode of the first frame in the current batch, or -1 while the batch is empty;
		 * lastTimecode holds the same value for the previously flushed batch.
		 */
		long firstTimecode = -1;
	    long lastTimecode = -1;
    
	    public PacketBuffer(int batchSize)
	    {
	    	this.batchSize = batchSize;
	    }
	    
		/**
		 * Only the first call after a flush takes effect, so the batch keeps the timecode of its
		 * earliest frame.
		 */
		public void setTimecode(long timecode)
		{
			if (this.firstTimecode < 0)
		    	this.firstTimecode = timecode;
		}
		
	    /**
	     * Allocates only when no buffer exists yet; for a 417-byte frame and a batch of 4 this
	     * gives (max(417, 512) * 4) << 1 = 4096 bytes, since * binds tighter than <<.
	     */
	    public void setSize(int size)
	    {
	    	if (buffer == null)
	    		buffer = new byte[Math.max(size, 512) * batchSize << 1]; // room for a whole batch, with headroom
	    }
	    public void inc()
	    {
	    	packetCount++;
	    }
	    /**
	     * When a frame would overflow, the buffer grows to twice the needed length: with 4000
	     * bytes used in 4096 and a 200-byte frame it becomes 4200 << 1 = 8400 bytes.
	     */
	    public void add(byte[] data, int offset, int size)
	    {
	    	if (buffer == null)
	    		buffer = new byte[Math.max(size, 512) * batchSize << 1]; // room for a whole batch, with headroom
	    	else if (bufferLength + size > buffer.length)
	    		buffer = Arrays.copyOf(buffer, (bufferLength + size) << 1); // variable bitrate: later frames may be larger
	    	
	    	System.arraycopy(data, offset, buffer, bufferLength, size);
	    	bufferLength = bufferLength + size;
	    }
	    /**
	     * The first batch ever flushed is stamped as absolute timecode 0; later batches carry the
	     * gap between batch start times, so batches starting at 0 and then 104 ms give a relative
	     * timecode of 104.
	     */
	    public void flush(IMediaStream stream, byte[] codecHeader)
	    {
	    	if (buffer != null && bufferLength > 0)
	    	{
		    	if (lastTimecode < 0)
		    		stream.setAudioTC(0, true);
		    	else
		    		stream.setAudioTC(firstTimecode - lastTimecode, false);
		    	
		    	this.lastTimecode = firstTimecode;
		    	firstTimecode = -1;
		    	
				stream.setAudioSize(codecHeader.length + bufferLength);
				stream.startAudioPacket();
		    	stream.addAudioData(codecHeader, 0, codecHeader.length);
		    	stream.addAudioData(buffer, 0, bufferLength);
	    	}
	    	// Counts are reset even when nothing was written, but firstTimecode is only cleared
	    	// when a packet was actually sent.
	    	bufferLength = 0;
	    	packetCount = 0;
	    }
	}
	
	/**
	 * Receives decoded frames and metadata from the decoder and keeps the timecode state of one
	 * connection; every write to the stream happens while holding lock.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long startTimecode = 0;
		/**
		 * Samples counted since the last rebase; timecode is the millisecond time of the latest
		 * frame, measured from the first frame of this receiver.
		 */
		long sampleCount = 0;
		long timecode = 0;
		int frameCounter = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		/**
		 * Millisecond base that MP3 timecodes are measured from after a parameter change;
		 * timecodeBase plays the same part for AAC.
		 */
		long timecodeOffset = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long timecodeBase = 0;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
			
		}
		
		/**
		 * Integer division truncates: 1152 samples at 44100 Hz gives 26 ms, but because the whole
		 * sample count is converted each time, the error never builds up (four frames give 104,
		 * not 4 * 26). A sample rate of 0 would throw ArithmeticException.
		 */
		private final long samplesToMillis(long samples, int sampleRate)
		{
			return (samples * 1000L) / sampleRate;
		}
		
		/**
		 * Serializes the map as an AMF list of the handler name followed by a mixed array, and
		 * wraps it in a type 18 packet on the given stream index, the same type onMetaData sets
		 * for data packets. Four specific keys are stored as numbers, with unparsable values
		 * becoming 0; every other value is stored as a string.
		 */
		private final AMFPacket buildMetaDataPacket(Map metaData, String handlerName, int streamIndex)
		{
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray dataObj = new AMFDataMixedArray();
			
			WMSLogger decoderLogger = null;
			
			// The decoder's logger is fetched only when debug is on, so the per-key logging below
			// costs nothing otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				decoderLogger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
				
			if (decoderLogger != null)
				decoderLogger.debug(FileChunk.getChars(86 + 48, ""));
			
			for(String key : (Set<String>)metaData.keySet())
			{
				String value = (String)metaData.get(key);
				
				if (decoderLogger != null)
					decoderLogger.debug(Base64.regionMatches("", 575 / 122) + key + Base64.regionMatches("", 67 - 18) + value);
				
				if (key.equals(Base64.regionMatches("", 171 / 45)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					dataObj.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(FileChunk.getChars(35 * 47, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					dataObj.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(Base64.regionMatches("", -20 - 52)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					dataObj.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(FileChunk.getChars(63 * 57, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					dataObj.put(key, new AMFDataItem((double)intValue));

				}
				else
					dataObj.put(key, new AMFDataItem(value));
			}
			
			dataList.add(new AMFDataItem(handlerName));
			dataList.add(dataObj);
			
			byte[] data = dataList.serialize();
			
			int size = data.length;
			
			AMFPacket amfPacket = new AMFPacket(18, streamIndex, size);
			amfPacket.addData(data , 0, size);
			
			return amfPacket;
		}
		
		/**
		 * Listeners are told first and any exception they throw is only logged, so a failing
		 * listener cannot stop the packet from being sent. Under lock, one packet is stamped with
		 * the current timecode and cached for late joiners, and a second one, under another
		 * handler name, is written to the stream live at that timecode.
		 */
		public void onMetaData(Map<String,String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", -37 - -64)+e.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();

				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket amfPacket = buildMetaDataPacket(metaData, Base64.regionMatches("", 7 * 63), stream.getSrc());
					amfPacket.setAbsTimecode(timecode);

					metaDataPackets.add(amfPacket);

					amfPacket = buildMetaDataPacket(metaData, FileChunk.getChars(177 / 33, ""), stream.getSrc());
					new AMFDataList(amfPacket.getData());
					
					
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(amfPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(amfPacket.getData(), 0, amfPacket.getSize());
				}
			}
		}

		/**
		 * Unlike onMetaData, the header packet is not written to the stream live; it replaces
		 * headerPacket and reaches players only through MetaDataProvider.
		 */
		public void onHeaderData(Map<String,String> metaData)
		{
			try
			{
				notifyMetaDataHeaderData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", 49 * 27)+e.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();

				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket amfPacket = buildMetaDataPacket(metaData, FileChunk.getChars(61 * 55, ""), stream.getSrc());
					headerPacket.set(amfPacket);
				}
			}
		}

		/**
		 * Writes a 4-byte codec configuration packet at absolute timecode 0; the second byte, 0,
		 * marks it as configuration, while onFrameAAC uses 1 for raw frames, and
		 * encodeAACCodecConfig fills the last two bytes starting at index 2.
		 */
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long offset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (stream == null)
					return;
				
				stream.setAudioTC(0, true);

				int rateIndex = aacFrame.getRateIndex();
				int channelIndex = aacFrame.getChannelIndex();

				byte[] audioData = new byte[4];
				audioData[0] = (byte) 0xaf;
				audioData[1] = (byte) 0;
				
				AACUtils.encodeAACCodecConfig(aacFrame, audioData, 2);
				
				stream.setAudioSize(audioData.length);
				stream.startAudioPacket();
				stream.addAudioData(audioData, 0, audioData.length);
			}
		}
		
		/**
		 * Does nothing while no stream is set, so codec parameters are tracked only while
		 * publishing, unlike onFrameMP3, which checks parameters before it looks for the stream.
		 */
		public void onFrameAAC(AACFrame aacFrame, byte[] data, long offset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (stream == null)
					return;

				// on a codec parameter change, notify listeners and rebase the timecode
				int samplesPerFrame = aacFrame.getSampleCount();
				int frequency = aacFrame.getSampleRate();
				int channels = aacFrame.getChannels();
				
				// The first frame records its parameters, so the change check below cannot fire
				// for it.
				if (aacFrequency == -1)
				{
					aacFrequency = frequency;
					aacChannels = channels;
					aacSamplesPerFrame = samplesPerFrame;
					notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
				}
				
				// After a change the timecode keeps counting from its current value: with timecode
				// 500 and 1024-sample frames at 48000 Hz, the next frame gets 500 + 21 = 521.
				if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
				{
					aacFrequency = frequency;
					aacSamplesPerFrame = samplesPerFrame;
					aacChannels = channels;
					notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
					timecodeBase = timecode;
					sampleCount = 0;
				}
				
				// update timecode based on audio sample count
				long dt = 0;
				
				// The first frame is sent at absolute 0; each later frame sends the gap since the
				// previous one, for example 1024 samples at 44100 Hz gives 23 ms for the second
				// frame.
				if (firstFrame)
				{
					sampleCount = 0;
					dt = 0;
					timecode = 0;
				}
				else
				{
					sampleCount += samplesPerFrame;
					long timecodeNew = timecodeBase + samplesToMillis(sampleCount, frequency);
					dt = timecodeNew - timecode;
					timecode = timecode + dt;
				}
				
				stream.setAudioTC(dt, firstFrame);
				
				byte[] audioData = new byte[2];
				audioData[0] = (byte) 0xaf;
				audioData[1] = (byte) 1;

				// Drops a 7-byte header from the front of each frame and sends the rest after the
				// 2-byte tag, so the packet size is 2 + size - 7.
				stream.setAudioSize(audioData.length + aacFrame.getSize() - 7);
				stream.startAudioPacket();
				stream.addAudioData(audioData, 0, audioData.length);
				stream.addAudioData(data, (int)(offset + 7), aacFrame.getSize() - 7);

				firstFrame = false;
			}
		}
		
		/**
		 * The bytes argument is written before data and data2 in every packet and, in batch mode,
		 * is used as the header of the whole batch.
		 */
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] bytes, byte[] data2)
		{
			synchronized(lock)
			{
				// Parameters are recorded and listeners notified even while no stream is set.
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}

				// on a codec parameter change, notify listeners and rebase the timecode
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					// Rebases timing on the current timecode, so a mid-stream change in frame rate
					// does not make timecodes jump.
					timecodeOffset = timecode;
					sampleCount = 0;
				}
				
				IMediaStream stream = getStream();
				
				if (stream == null)
					return;

				// update timecode based on audio sample count
				long dt = 0;
				
				if (firstFrame)
				{
					sampleCount = 0;
					dt = 0;
					timecode = 0;
				}
				else
				{
					sampleCount += samplesPerFrame;
					long timecodeNew = timecodeOffset + samplesToMillis(sampleCount, frequency);
					dt = timecodeNew - timecode;
					timecode = timecode + dt;
				}
				
				// In batch mode the per-frame dt is not sent; PacketBuffer works out each batch's
				// time from its first frame's timecode.
				if (packetBatchSize > 1)
				{
					if (packetBuffer == null)
						packetBuffer = new PacketBuffer(packetBatchSize);

					// Flushes the batch already held before adding a frame with different
					// parameters, so one packet never mixes two formats.
					if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						packetBuffer.flush(stream, bytes);
					
					packetBuffer.setTimecode(timecode);
					packetBuffer.setSize(data.length + data2.length);
					packetBuffer.add(data, 0, data.length);
					packetBuffer.add(data2, 0, data2.length);
					packetBuffer.inc();
					// With a batch size of 4 and 1152-sample frames at 44100 Hz, frames at 0, 26,
					// 52 and 78 ms go out as one packet, and the next four, starting at 104 ms, go
					// out 104 ms later.
					if (packetBuffer.packetCount >= packetBatchSize)
					{
						packetBuffer.flush(stream, bytes);
					}
					
					packetInfo.setMP3channels(mp3Channels);
					packetInfo.setMP3frequency(mp3Frequency);
					packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
				}
				else
				{
					stream.setAudioTC(dt, firstFrame);
					stream.setAudioSize(data.length + bytes.length + data2.length);
					stream.startAudioPacket();
					stream.addAudioData(bytes, 0, bytes.length);
					stream.addAudioData(data, 0, data.length);
					stream.addAudioData(data2, 0, data2.length);
				}
				
				firstFrame = false;
			}
		}
		
		/**
		 * Reads the stream outside lock and takes lock only for the trim itself.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}	
	
	/**
	 * Supplies packets to a stream that is starting for a player: the cached header packet, then
	 * the newest cached metadata packet whose timecode is not after absTimecode.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{

		public void onStreamStart(List metaDataPacketList, long absTimecode)
		{
			// it's always safe to send the header packet
			AMFPacket amfPacket = (AMFPacket) headerPacket.get();
			if (amfPacket != null)
				metaDataPacketList.add(amfPacket);

			// find the most recent metaData packet and add it
			// remove any other packets that don't fall in recent time span
			synchronized (lock)
			{
				AMFPacket latestPacket = null;
				long latestTimecode = -1;
				
				for(AMFPacket amfPacket2 : ((LinkedList<AMFPacket>) metaDataPackets))
				{
					// The scan stops at the first newer packet, which relies on metaDataPackets
					// being in ascending timecode order.
					if (absTimecode < amfPacket2.getAbsTimecode())
						break;
					
					latestPacket = amfPacket2;
					latestTimecode = amfPacket2.getAbsTimecode();
				}
				
				if (latestPacket != null)
				{
					metaDataPacketList.add(latestPacket);
					
					// Removes packets from the front while they are more than 600000 ms older than
					// absTimecode, stopping at the first one that is within that span or is the
					// latest: with absTimecode 900000 and packets at 100000, 250000 and 400000,
					// the first two are removed.
					Iterator<AMFPacket> it = metaDataPackets.iterator();
					while (it.hasNext())
					{
						AMFPacket amfPacket2 = ((AMFPacket) it.next());
						
						long dt = absTimecode - amfPacket2.getAbsTimecode();
						if (amfPacket2.getAbsTimecode() == latestTimecode || dt <= 600000L)
							return;
						it.remove();
					}
				}
			}
		}
		
	}

	/**
	 * The single session handler is reused for every connection; connect only updates its path and
	 * authority.
	 */
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(-42 + 43, ""));
	}
	
	/**
	 * The stream must be created and stored with setStream before resolveSource runs, because
	 * scheduleReconnect and connect reach the thread pool and the connection through getStream().
	 * Each property read keeps the current field value as its default.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String name, String srcName)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, name, srcName);

		streamTimeout = getProperties().getPropertyInt(Base64.regionMatches("", 5 + 2), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(FileChunk.getChars(21 * 61, ""), characterEncoding);
		packetBatchSize = getProperties().getPropertyInt(Base64.regionMatches("", 272 / 41), packetBatchSize);

		packetCountLimit = getProperties().getPropertyInt(FileChunk.getChars(97 - 91, ""), packetCountLimit);

		// Creates a clientless stream at the next free index and publishes it straight away, so it
		// exists before any source data has arrived.
		MediaStreamMap streams = appInstance.getStreams();
		int streamIndex = streams.getNextStreamIndex();
		boolean isRecord = false;
		IMediaStream stream = streams.getStreamClientless(streamIndex, mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.regionMatches("", 809 / 243), "", 200, null);
		String mountName = mediaCasterItem.idStringToName(name);
		boolean isAppend = stream.isAppend();
		
		String streamName = name;
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(srcName);
		stream.setQueryStr("");
		stream.setMetaDataProvider(new MetaDataProvider());
		
		streams.notifyPlayPublish(stream);
		stream.startPublishing();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(27 - -55, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(8 + 32, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 1123 / 208), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(55 - 24, ""), "", 200, streamName);
		stream.notifyActionPublish(streamName, isRecord, isAppend);
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(487 / 93, "")+packetBatchSize);
		
		resolveSource(mountName);
	}
	
	/**
	 * Returns null when there is no URL or the connect call throws; the Reconnector treats null as
	 * a failed attempt and tries again after its delay.
	 */
	private final IoSession connect()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;
			
			ShoutCastURL connectURL = (redirectUrl == null)?url:redirectUrl;
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches("", 254 / 56)+connectURL.toString());
			
			// Cached header and metadata packets carry timecodes from the previous connection, so
			// they are dropped before connecting again.
			headerPacket.set(null);
			metaDataPackets.clear();
	
			VHost vhost = (VHost)getStream().getStreams().getVHost();
			
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();

			sessionHandler.setPath(connectURL.getPathWithQuery());
			sessionHandler.setAuthority(connectURL.getAuthority());
			
			this.decoder = null;

			// the connection timeout is in milliseconds, the connection takes whole seconds (at least 1)
			int connectTimeout = getMediaCasterDef().getConnectionTimeout()/1000;
			if (connectTimeout < 1)
				connectTimeout = 1;
			
			IoSession session = null;
			try
			{
				session = mediaCasterConnection.connect(sessionHandler, connectURL.getIp(), connectURL.getPort(), connectTimeout);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(560 / 153, "")+e.toString());
			}
			
			return session;
		}
	}

	/**
	 * Splits a mount URL with java.net.URI; a URI without a port gets port 80. Returns null when
	 * the string does not parse or has no host (for example a URI without a scheme), and the query
	 * is attached only when present.
	 */
	private final ShoutCastURL parseUrl(String mountURL)
	{
		String ip = null;
		int port = -1;
		String path = null;
		String query = null;
		String authority = null;
		
		try
		{
			URI thisURI = new URI(mountURL);
			ip = thisURI.getHost();
			port = thisURI.getPort();
			path = thisURI.getPath();
			query = thisURI.getQuery();
			
			String userInfo = thisURI.getAuthority();
			if (userInfo != null)
			{
				int p = userInfo.indexOf("");
				if (p >= 0)
				{
					authority = userInfo.substring(0, p);
				}
			}
		}
		catch(Exception e)
		{
			ip = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", 1041 / 198)+e.toString());
		}

		if (port == -1)
			port = 80;

		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", 63 * 25)+mountURL+FileChunk.getChars(-30 - 44, "")+ip+Base64.regionMatches("", 87 + 6)+port+Base64.regionMatches("", 28 + 5)+path);
		
		if (ip != null)
		{
			ShoutCastURL scURL = new ShoutCastURL(ip, port, path, authority);
			if (query != null)
				scURL.setQuery(query);
			return scURL;
		}
		
		return null;
	}
	
	/**
	 * A test-and-set under stateLock, so concurrent callers queue only one Reconnector; the task
	 * is handed to the pool after the flag is released. Needs a stream to be set, since the pool
	 * is found through it.
	 */
	private final void scheduleReconnect()
	{
		boolean doScheduleReconnect = false;
		synchronized(stateLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				doScheduleReconnect = true;
			}
		}
		
		if (doScheduleReconnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Resolves the alias through the application instance. A parsable result is stored in url,
	 * marks the source resolved and queues a connection, returning true; an unparsable one clears
	 * resolved; a null result sets resolved but leaves url as it was. Only the first case returns
	 * true.
	 */
	private final boolean resolveSource(String mountName)
	{
		boolean success = false;
		synchronized(lock)
		{
			String name = mountName;
			
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(mountName, this);
			
			if (resolvedName != null)
			{
				url = parseUrl(resolvedName);
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", 16 - 47)+resolvedName+""+url.toString());
					resolved = true;
					success = true;

					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(1042 / 167, ""));
					resolved = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.regionMatches("", 11 * 21)+name);
				resolved = true;
			}
		}
		return success;
	}
	
	/**
	 * Clearing url and resolved before closing the session means the resulting sessionClosed does
	 * not queue a reconnect, and a running Reconnector exits at its next check.
	 */
	private final void teardown()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches("", 739 / 129)+url);
			url = null;
			redirectUrl = null;
			resolved = false;
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(13 * 25, ""));
				session.close();
			}
	
			IMediaStream stream = getStream(); 
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamSrc = getStream().getSrc();
				
				// If unpublishing throws, the error is only logged and the stream is still removed
				// from the map and cleared.
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 23 * 53), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", -9 - 37), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches("", 13 * 63), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(470 / 128, ""), "", 200, stream.getName());
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", 55 * 45)+e.toString());
				}
				streams.removeStream(streamSrc);
				setStream(null);
			}
		}
	}

	/**
	 * Uses the buffer's backing array when it has one and copies limit bytes otherwise; in both
	 * cases the decoder reads bufSize bytes from index 0. Byte counts are added to the stream and
	 * application performance counters.
	 */
	public void onData(ByteBuffer buf)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] bufData = null;
			int bufSize = buf.limit();
			
			try
			{
				bufData = buf.array();
			}
			catch(Exception e)
			{
			}
			
			if (bufData == null)
			{
				bufData = new byte[buf.limit()];
				buf.get(bufData);
			}
			
			decoder.addData(bufData, 0, bufSize);
			
			IMediaStream stream = getStream(); 
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(bufSize, 1);
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(bufSize, 1);
		}
	}
	
	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; any other stream just
	 * gets a warning.
	 */
	public void resetStreamTimecodes()
	{
	    IMediaStream stream = getStream();
	    if (stream != null)
	    {
		    if (stream instanceof IMediaStreamTimecodeControl)
		    {
		    	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.regionMatches("", -44 - 57));
		    	((IMediaStreamTimecodeControl)stream).resetTimecodes();
		    }
		    else
		    {
		    	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.getChars(75 - 8, ""));
		    }
	    }
	}
	
	/**
	 * Called by the Reconnector before it starts connecting; dropping frameReceiver gives the next
	 * connection fresh timecodes, and clearing the missing-stream markers makes the watchdog start
	 * its stall count over.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * A reconnect is queued only when the closed session was the current one and the source is
	 * resolved, so sessions closed by teardown or replaced earlier do not start one.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches("", 185 / 56));
		synchronized(lock)
		{
			boolean affectedSession = isCurrentSession(session);
			
			removeSession(session);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(579 / 137, "")+affectedSession+FileChunk.getChars(60 - 50, "")+resolved);
			
			if (affectedSession && resolved)
			{
				scheduleReconnect();
			}
		}
	}

	/**
	 * Both timeout and normal shutdown lead to the same full teardown.
	 */
	public void shutdown(boolean timedOut)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(-24 - 7, "")+url);
		teardown();
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Closes the current session and, if the source is resolved, queues a reconnect;
	 * scheduleReconnect ignores the call when one is already pending.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(15 - -14, "")+session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (resolved)
			{
				scheduleReconnect();
			}
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * Only stores the target for the next connect; it does not reconnect by itself. An unparsable
	 * URL gives null, and connect then falls back to url.
	 */
	public void doRedirect(String mountURL)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(mountURL);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(15 * 23, "")+redirectUrl);
	}
	
	/**
	 * Skipped while a reconnect is pending. watchdogBusy is set for the whole check so the
	 * Reconnector does not connect in the middle of it; exceptions are logged, and every path
	 * returns false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnectScheduled)
				return false;
			watchdogBusy = true;
		}
		
		boolean res = false;
		
		try
		{
			res = doWatchdogInternal();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.getChars(756 / 158, "") + e.toString());
		}

		synchronized(stateLock)
		{
			watchdogBusy = false;
		}
		
		return res;
	}

	/**
	 * Records a reason code for each case: 1 when the timeout is disabled, 2 with no session, 4
	 * with no stream, 100 when data is flowing and 101 when it has stalled.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			
			int timeoutReason;
			
			boolean doTimeout = false;
			long now = System.currentTimeMillis();
			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					IoSession session = getLastSession();
					if (session == null)
					{
						timeoutReason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							timeoutReason = 4;
						}
						else
						{
							timeoutReason = 100;
	
							boolean streamMissing = false;
	
							// A stall is detected when the stream has no play packets or the
							// newest packet's sequence number is the same as at the previous
							// check.
							List packets = stream.getPlayPackets();
							if (packets.size() == 0)
								streamMissing = true;
							else
							{
								AMFPacket amfPacket = (AMFPacket)packets.get(packets.size() - 1);
								long seq = amfPacket.getSeq();
								if (seq != streamLastSeq)
									streamLastSeq = seq;
								else
									streamMissing = true;
							}
							
							if (streamMissing)
							{
								timeoutReason = 101;
								if (streamMissingTime == -1)
									streamMissingTime = now;
								else
								{
									// The timeout counts from the first check that saw the stall:
									// with streamTimeout 12000 and a stall first seen at 0, a
									// check at 10000 waits and one at 13000 times out.
									if (now - streamMissingTime > streamTimeout)
										doTimeout = true;
								}
							}
							else
								streamMissingTime = -1;
	
							if (doTimeout)
							{
								// forceReset runs while lock is held and queues a reconnect; that
								// Reconnector then waits until watchdogBusy is cleared before it
								// connects.
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(now);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(25 * 21, "")+url+Base64.regionMatches("", 667 / 136));
									forceReset();
								}
							}
							else if (streamMissing == false)
								setStreamRunning(true);
						}
					}
				}
			}
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(now);
		}
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	/**
	 * The listener set is a HashSet, so adding the same listener twice keeps a single entry.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean removed = false;
		synchronized(metaDataListeners)
		{
			removed = metaDataListeners.remove(listener);
		}
		return removed;
	}
	
	/**
	 * Listeners are copied under the set's monitor and called outside it, so a listener may add or
	 * remove listeners during its callback.
	 */
	public void notifyMetaDataHeaderData(Map<String,String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, metaData);
	}
	
	public void notifyMetaDataMetaData(Map<String,String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, metaData);
	}

	/**
	 * Called from the frame callbacks while lock is held, so these listeners run inside that lock.
	 */
	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
	}
	

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	/**
	 * Affects only metadata that arrives after the change.
	 */
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}


	/**
	 * Packets should be added in nondecreasing absolute-timecode order, because onStreamStart
	 * stops scanning at the first newer packet.
	 */
	public void addPacketToMetaDataPackets(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			metaDataPackets.add(amfPacket);
		}
	}

	/**
	 * The packet is replaced again by the next onHeaderData and cleared by the next connect.
	 */
	public void setHeaderMetaDataPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			headerPacket.set(amfPacket);
		}
	}
	
	/**
	 * Reconnects in a pool thread until a session opens or the source is no longer wanted;
	 * receiver is passed to the application's connect notifications.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;

		public Reconnector(ShoutCastReceiver destinationStreamWriter)
		{
			this.receiver = destinationStreamWriter;
		}
		
		public void run()
		{
			try
			{
				// Stream and timecode state are reset once per reconnect cycle, not before each
				// attempt.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);

				while(true)
				{
					long now = System.currentTimeMillis();
					int delayTime = getReconnectDelay(now);
					// Waits at least 100 ms between attempts, whatever delay getReconnectDelay
					// returns.
					if (delayTime < 100)
						delayTime = 100;
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 762 / 239)+delayTime);
					if (delayTime > 0)
						Thread.sleep(delayTime);
					
					synchronized (stateLock)
					{
						// While the watchdog is running, this goes back to sleep instead of trying
						// to connect.
						if (watchdogBusy)
							continue;
					}
					
					boolean enabled = getMediaCasterStreamItem().isValid();
					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Stops without connecting when teardown has cleared the URL or resolved
						// flag or the stream item is no longer valid, clearing the flag so later
						// reconnects can be queued.
						if (url == null || resolved == false || enabled == false)
						{
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
						IoSession sessionNew = ShoutCastReceiver.this.connect();
						if (sessionNew != null)
						{
							setConnectLastSuccess(now);
							addSession(sessionNew);
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
					}
				}
			}
			catch(Exception e)
			{
				// An exception, such as an interrupted sleep, ends this reconnector but clears the
				// flag, so a later scheduleReconnect can start a new one.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.regionMatches("", 614 / 196)+e.toString());
				synchronized(stateLock)
				{
					reconnectScheduled = false;
				}
			}
		}
	}

}
