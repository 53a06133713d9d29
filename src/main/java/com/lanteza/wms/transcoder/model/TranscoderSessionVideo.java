/*
 * Coordinates the video pipeline of a transcoder session: source packets queue for the decoder,
 * decoded frames queue for the scaler, and scaled frames go to named encodes. Each stage asks
 * whether it has work (isDecoderWorkWaiting, isScalerWorkWaiting). That needs both queued input
 * and a free slot in that stage's ring, so a full ring holds the stage back until the stage after
 * it frees a slot. Encodes whose output frame sizes match share one holder, and decode and scale
 * listeners are notified around each frame. Queue, ring, map and filter state is guarded by one
 * lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// Video state of a transcoder session. Decoded frames go round a ring of decoderTotalFrames native decoder buffers:
// frame n uses buffer n % decoderTotalFrames and is free again once the scaler moved it on (incDecoderCurrentFrame).
// Scaled frames go round a ring of encoderTotalFrames encoder buffer sets: a set is free once every encoder that got
// it marked it done (addEncoderFrameCounter/markEncoderFrameDone).
public class TranscoderSessionVideo
{
	private Object lock = new Object();
	/**
	 * FIFO of source packets; poll and peek return null when it is empty.
	 */
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Decoded frames handed from decoder to scaler in FIFO order.
	 */
	private LinkedList<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	/**
	 * One holder per distinct frame size, in the order first added; no method here removes one.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	/**
	 * Guarded by its own monitor rather than lock, so notifying listeners never holds the session
	 * lock.
	 */
	private List<ITranscoderVideoDecoderNotify> frameListeners = new ArrayList<ITranscoderVideoDecoderNotify>();

	private TranscoderFrameRing decoderRing = new TranscoderFrameRing(1);
	private TranscoderFrameRing encoderRing = new TranscoderFrameRing(2);
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private int decoderFilter = TranscoderSession.BEHINDFILTER_VIDEO_ALL;
	/**
	 * Raised by setDecoderFilter and cleared only through setWaitForKeyFrame.
	 */
	private boolean waitForKeyFrame = false;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * While true, isDecoderWorkWaiting reports work even with no packet queued.
	 */
	private boolean packetInProcess = false;
	private MediaCodecInfoVideo codecInfo = null;
	private double decoderFrameRate = 0;

	public Object getLock()
	{
		return lock;
	}

	// source packets waiting for the decoder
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

	// decoder buffer ring
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			return decoderRing.getNextFrame();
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

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Reentrant call on the same lock; a negative next frame from the decoder ring means
			// no buffer is free, so no work is reported even with packets waiting.
			return (packets.size() > 0 || packetInProcess) && getDecoderNextFrame() >= 0;
		}
	}

	// decoded frames waiting for the scaler
	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerFrames.poll();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// A decoded frame alone is not enough: scaling also needs a free encoder buffer set,
			// so the scaler waits until encoders mark sets done.
			return scalerFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	// encoder buffer set ring
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			return encoderRing.getNextFrame();
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderRing.incSentFrames();
		}
	}

	public void addEncoderFrameCounter(long encoderFrame, int count)
	{
		synchronized(lock)
		{
			encoderRing.addFrameCounter(encoderFrame, count);
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			encoderRing.markFrameDone(encoderFrame);
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Unlike the audio session, this also marks every decoder ring frame done, not only
			// the encoder ring.
			encoderRing.markAllFramesDone();
			decoderRing.markAllFramesDone();
		}
	}

	// encoder frame sizes: destinations with the same size share one buffer in each encoder buffer set
	private static boolean sameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		// Two sizes match only if width, height, fit mode, fourcc and both the crop and source
		// rectangle arrays are equal; Arrays.equals treats two null arrays as equal and one null
		// as different.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode() && a.getFourcc() == b.getFourcc()
			&& java.util.Arrays.equals(a.getCrop(), b.getCrop()) && java.util.Arrays.equals(a.getSrcRect(), b.getSrcRect());
	}

	public TranscoderVideoFrameSizeHolder addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Reuses a matching holder, so two 1280x720 destinations with the same fit mode,
			// fourcc, crop and source rectangle share one holder; that holder keeps the first
			// frame size object it was made with.
			TranscoderVideoFrameSizeHolder holder = getEncoderFrameSize(frameSize);
			if (holder == null)
			{
				holder = new TranscoderVideoFrameSizeHolder(frameSize);
				encoderFrameSizes.add(holder);
			}
			return holder;
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// The identity test catches the very same object before the field-by-field
				// comparison.
				if (holder.getVideoFrameSize() == frameSize || sameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers may iterate it without the lock while sizes are added.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	// encode sessions
	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Copy of the encodes in insertion order.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	private List<ITranscoderVideoDecoderNotify> getFrameListeners()
	{
		synchronized(frameListeners)
		{
			// Copied under the list's monitor so the notify loops below iterate a copy and hold no
			// lock while listeners run.
			return new ArrayList<ITranscoderVideoDecoderNotify>(frameListeners);
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for (ITranscoderVideoDecoderNotify listener : getFrameListeners())
		{
			// Each listener is called in its own try, so an exception from one is logged and the
			// rest are still notified; the three notify methods below work the same way.
			try
			{
				listener.onBeforeDecodeFrame(this, sourceVideo, frameCount);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("" + e.toString());
			}
		}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for (ITranscoderVideoDecoderNotify listener : getFrameListeners())
		{
			try
			{
				listener.onAfterDecodeFrame(this, sourceVideo, frameCount);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("" + e.toString());
			}
		}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for (ITranscoderVideoDecoderNotify listener : getFrameListeners())
		{
			try
			{
				listener.onBeforeScaleFrame(this, sourceVideo, frameCount);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("" + e.toString());
			}
		}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for (ITranscoderVideoDecoderNotify listener : getFrameListeners())
		{
			try
			{
				listener.onAfterScaleFrame(this, sourceVideo, frameCount);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error("" + e.toString());
			}
		}
	}

	// getters and setters
	public int getDecoderTotalFrames()
	{
		return decoderRing.getTotalFrames();
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		decoderRing.setTotalFrames(decoderTotalFrames);
	}

	public int getEncoderTotalFrames()
	{
		return encoderRing.getTotalFrames();
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		encoderRing.setTotalFrames(encoderTotalFrames);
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
			// leaving the key frame only or off filter, wait for a key frame before decoding again
			if (decoderFilter != this.decoderFilter && (this.decoderFilter == 1 || this.decoderFilter == TranscoderSession.BEHINDFILTER_VIDEO_OFF))
				waitForKeyFrame = true;
			// Assigned after the check because the check compares against the previous filter;
			// setting the current value again never raises waitForKeyFrame.
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
	}

	public void setDecoderWidth(int decoderWidth)
	{
	}

	public void setDecoderHeight(int decoderHeight)
	{
	}

	public double getDecoderFrameRate()
	{
		// 0 until setDecoderFrameRate is called.
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}
}
