/*
 * Keeps the audio side of one transcoder session: a FIFO of source packets waiting for the
 * decoder, the decoder buffer ring, and the audio encodes by name. The encoder and pass-through
 * counts, decoder filter and codec info are carried as plain settings. Queue, ring, map and filter
 * access all synchronize on the single lock object, which getLock exposes so a caller can hold it
 * across several calls. Decoding is due only when isDecoderWorkWaiting sees both a queued packet
 * and a free ring slot, and encoders free slots by counting and marking frames done through the
 * ring methods.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

// Audio state of a transcoder session. Decoded frames go round a ring of decoderTotalFrames native sample buffers:
// frame n uses buffer n % decoderTotalFrames and is free again once every encoder that got it marked it done.
public class TranscoderSessionAudio
{
	private Object lock = new Object();
	/**
	 * Source packets in arrival order; popPacket and peekPacket return null when it is empty.
	 */
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Insertion-ordered and keyed by encode name; putting a name again replaces the entry but
	 * keeps its original position.
	 */
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	private TranscoderFrameRing decoderRing = new TranscoderFrameRing(1);
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderFilter = TranscoderSession.BEHINDFILTER_AUDIO_ALL;
	private MediaCodecInfoAudio codecInfo = null;

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			packets.add(packet);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.poll();
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.peek();
		}
	}

	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			return decoderRing.getNextFrame();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// The nested getDecoderNextFrame call takes the same monitor again, which Java allows;
			// a negative next frame counts as no free buffer, so queued packets alone don't report
			// work.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderRing.incSentFrames();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			decoderRing.incCurrentFrame();
		}
	}

	public void addEncoderFrameCounter(long decoderFrame, int count)
	{
		synchronized(lock)
		{
			decoderRing.addFrameCounter(decoderFrame, count);
		}
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized(lock)
		{
			decoderRing.markFrameDone(decoderFrame);
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderRing.markAllFramesDone();
		}
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
			// Replaces any encode already stored under this name, which getEncode then no longer
			// returns.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
	}

	public int getDecoderTotalFrames()
	{
		return decoderRing.getTotalFrames();
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		decoderRing.setTotalFrames(decoderTotalFrames);
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
