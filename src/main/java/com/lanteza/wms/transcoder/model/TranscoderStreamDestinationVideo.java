/*
 * Video part of a destination: output frame size and fit mode, display and frame dimensions,
 * profile, key-frame interval settings, raw pixel format, and optional crop, padding, source and
 * destination rectangles. It also acts as a mailbox between configuration callers and the encoding
 * side. Overlays and frame-grab requests are queued under a private lock and drained in one step.
 * Padding and destination-rectangle changes raise flags that the checkAndClear methods read and
 * reset. init reads the log flag from the destination's properties and derives the pixel format
 * from the codec, so a codec changed after init leaves fourcc as it was until init runs again or
 * setFourcc is called.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{	
	/**
	 * Maps an encoder choice to the pixel format it is fed. For example, codec 8 with any
	 * implementation yields FOURCC_I420, and codec 7 yields FOURCC_YV12.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		// codec 8 uses I420, every other codec uses YV12
		int fourcc = TranscoderStream.FOURCC_YV12;
	    switch (codec)
	    {
		case 8:
			fourcc = TranscoderStream.FOURCC_I420;
	    	break;
	    default:
	    	break;
	    }
		return fourcc;
	}

	/**
	 * Defaults to FRAMESIZE_FITMODE_FITHEIGHT (3); toString renders it through
	 * TranscoderStreamUtils.frameSizeFitModeToString.
	 */
	private int frameSizeFitMode					= TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth 						= 0;
	private int frameSizeHeight 					= 0;
	/**
	 * -1 until set. Unlike the plain size fields, it is read and written under lock, because Java
	 * does not guarantee that an unsynchronized write to a long is atomic.
	 */
	private long frameSizeIndex 					= -1;
	private int displayWidth 						= 0;
	private int displayHeight 						= 0;

	private int frameWidth 							= 0;
	private int frameHeight 						= 0;

	private String profile 							= Base64.regionMatches("", 80 - 58);
	/**
	 * Defaults: follow the source, interval 90, minimum 8, maximum 90. Nothing in this class
	 * checks that minimum <= interval <= maximum.
	 */
	private boolean keyFrameIntervalFollowSource	= true;
	private int keyFrameIntervalMaxInterval			= 90;
	private int keyFrameIntervalMinInterval			= 8;
	private int keyFrameIntervalInterval			= 90;
	
	/**
	 * init overwrites this with encoderToFourcc, so the YV12 default holds only before init or for
	 * codecs other than 8.
	 */
	private int fourcc 								= TranscoderStream.FOURCC_YV12;
	private int skipFrameCount						= 0;
	
	/**
	 * Four-element arrays, since toString prints indices 0 to 3; a shorter array makes toString
	 * throw ArrayIndexOutOfBoundsException. Setters store the caller's array itself, so changing
	 * that array later changes what the getters return, without taking the lock.
	 */
	private int[] crop 								= null;
	private int[] srcRect 							= null;
	private int[] padding 							= null;
	/**
	 * Raised by setPadding and setDstRect even when the new value equals the old one or is null,
	 * and reset only by the matching checkAndClear method. crop and srcRect have no such flag.
	 */
	private boolean paddingChanged					= false;
	private int[] dstRect 							= null;
	private boolean dstRectChanged					= false;

	/**
	 * As in the audio part, a put replaces an existing name, and this map has no lock.
	 */
	private Map<String, String> 					encodingParameters					= new HashMap<String, String>();
	
	private boolean									logEncodingParameters				= false;

	/**
	 * Keyed by overlay slot; a null value, set by clearOverlay, is a pending request to clear that
	 * slot.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays								= new HashMap<Integer, TranscoderVideoOverlayFrame>();
	
	/**
	 * Guards crop, padding, the rectangles, the change flags, overlays, frame grabs and
	 * frameSizeIndex. The plain size, profile and key-frame fields are read and written without
	 * it.
	 */
	private Object lock = new Object();

	/**
	 * Pending frame-grab requests in arrival order, drained by getAndClearPendingFrameGrabs.
	 */
	private List<TranscoderFrameGrabHolder>			frameGrabs							= new ArrayList<TranscoderFrameGrabHolder>();

	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		// Passes the current flag as the default, so a value set through setLogEncodingParameters
		// before init is what the property lookup falls back to.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.getChars(13 * 31, ""), logEncodingParameters);
		
		// Recomputed on each init from the current codec and implementation, overwriting any
		// earlier setFourcc value.
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append(Base64.regionMatches("", 49 + 109));
		stringBuffer.append(Base64.regionMatches("", 34 - 53));
		// A codec of -1 (pass-through) prints a fixed label instead of the FLVUtils name.
		stringBuffer.append(codec == -1 ? FileChunk.getChars(78 + 100, "") : FLVUtils.videoCodecToString(codec));
		stringBuffer.append(Base64.regionMatches("", 997 / 228));
		
		stringBuffer.append(Base64.regionMatches("", 29 + 106));
		stringBuffer.append(implementation);
		stringBuffer.append(FileChunk.getChars(59 * 55, ""));
		
		stringBuffer.append(Base64.regionMatches("", 37 * 23));
		stringBuffer.append(TranscoderStreamUtils.fourccToString(fourcc));
		stringBuffer.append(FileChunk.getChars(449 / 98, ""));
		
		stringBuffer.append(FileChunk.getChars(94 - 86, ""));
		stringBuffer.append(bitrate);
		stringBuffer.append(FileChunk.getChars(104 + 44, ""));

		stringBuffer.append(FileChunk.getChars(53 * 27, ""));
		stringBuffer.append(profile);
		stringBuffer.append(FileChunk.getChars(39 * 15, ""));

		stringBuffer.append(Base64.regionMatches("", 1130 / 207));
		stringBuffer.append(keyFrameIntervalFollowSource);
		stringBuffer.append(Base64.regionMatches("", 1305 / 204));

		stringBuffer.append(FileChunk.getChars(23 * 49, ""));
		stringBuffer.append(keyFrameIntervalMaxInterval);
		stringBuffer.append(FileChunk.getChars(91 + 80, ""));

		stringBuffer.append(FileChunk.getChars(62 + 14, ""));
		stringBuffer.append(keyFrameIntervalMinInterval);
		stringBuffer.append(FileChunk.getChars(11 * 63, ""));
		
		stringBuffer.append(FileChunk.getChars(917 / 155, ""));
		stringBuffer.append(TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode));
		stringBuffer.append(FileChunk.getChars(59 + 118, ""));
		
		stringBuffer.append(FileChunk.getChars(-19 - 20, ""));
		stringBuffer.append(frameSizeWidth);
		stringBuffer.append("");
		stringBuffer.append(frameSizeHeight);
		stringBuffer.append(Base64.regionMatches("", -52 - 42));

		stringBuffer.append(Base64.regionMatches("", 41 + 25));
		stringBuffer.append(displayWidth);
		stringBuffer.append("");
		stringBuffer.append(displayHeight);
		stringBuffer.append(FileChunk.getChars(69 + 38, ""));

		stringBuffer.append(FileChunk.getChars(1130 / 179, ""));
		stringBuffer.append(frameWidth);
		stringBuffer.append("");
		stringBuffer.append(frameHeight);
		stringBuffer.append("");

		// Each optional region is printed only when set, as its four values in index order. These
		// reads are not taken under the lock.
		if (crop != null)
		{
			stringBuffer.append(Base64.regionMatches("", 562 / 142));
			stringBuffer.append(crop[0]);
			stringBuffer.append("");
			stringBuffer.append(crop[1]);
			stringBuffer.append("");
			stringBuffer.append(crop[2]);
			stringBuffer.append("");
			stringBuffer.append(crop[3]);
			stringBuffer.append("");
		}

		if (padding != null)
		{
			stringBuffer.append(FileChunk.getChars(96 + 41, ""));
			stringBuffer.append(padding[0]);
			stringBuffer.append("");
			stringBuffer.append(padding[1]);
			stringBuffer.append("");
			stringBuffer.append(padding[2]);
			stringBuffer.append("");
			stringBuffer.append(padding[3]);
			stringBuffer.append("");
		}

		if (srcRect != null)
		{
			stringBuffer.append(Base64.regionMatches("", 53 * 51));
			stringBuffer.append(srcRect[0]);
			stringBuffer.append("");
			stringBuffer.append(srcRect[1]);
			stringBuffer.append("");
			stringBuffer.append(srcRect[2]);
			stringBuffer.append("");
			stringBuffer.append(srcRect[3]);
			stringBuffer.append("");
		}

		if (dstRect != null)
		{
			stringBuffer.append(FileChunk.getChars(22 - -57, ""));
			stringBuffer.append(dstRect[0]);
			stringBuffer.append("");
			stringBuffer.append(dstRect[1]);
			stringBuffer.append("");
			stringBuffer.append(dstRect[2]);
			stringBuffer.append("");
			stringBuffer.append(dstRect[3]);
			stringBuffer.append("");
		}

		stringBuffer.append("");
		
		return stringBuffer.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int height)
	{
		this.displayHeight = height;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * Reads under the lock, so it sees the latest setCrop from another thread. getCrop returns the
	 * stored instance, not a copy.
	 */
	public boolean isCrop()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = crop != null;
		}
		return ret;
	}

	public int[] getCrop()
	{
		int[] ret = null;
		synchronized(lock)
		{
			ret = crop;
		}
		return ret;
	}
	
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * Reads and clears in one locked step. After setPadding is called twice, the first check
	 * returns true and the next returns false, so repeated changes collapse into one report.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (paddingChanged != false);
			paddingChanged = false;
		}
		return ret;
	}

	public boolean isPadding()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = padding != null;
		}
		return ret;
	}

	public int[] getPadding()
	{
		int[] ret = null;
		synchronized(lock)
		{
			ret = padding;
		}
		return ret;
	}
	
	/**
	 * Marks a change even for null, so clearing the padding is also reported by
	 * checkAndClearDidPaddingChange.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			paddingChanged = true;
		}
	}
	

	public boolean isSrcRect()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = srcRect != null;
		}
		return ret;
	}

	public int[] getSrcRect()
	{
		int[] ret = null;
		synchronized(lock)
		{
			ret = srcRect;
		}
		return ret;
	}
	
	/**
	 * Unlike padding and dstRect, changing srcRect raises no change flag.
	 */
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}


	public boolean isDstRect()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = dstRect != null;
		}
		return ret;
	}

	public int[] getDstRect()
	{
		int[] ret = null;
		synchronized(lock)
		{
			ret = dstRect;
		}
		return ret;
	}
	
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			dstRectChanged = true;
		}
	}

	/**
	 * Same read-and-reset as the padding flag: any number of setDstRect calls before a check yield
	 * one true.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (dstRectChanged != false);
			dstRectChanged = false;
		}
		return ret;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	@Override
	public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			// Replaces any frame already pending for this slot, so only the latest frame set
			// before a drain is delivered.
			overlays.put(new Integer(overlayIndex), overlayFrame);
		}
	}
	
	@Override
	public void clearOverlay(int overlayIndex)
	{
		synchronized(lock)
		{
			// Stores a null frame instead of removing the key, so the drain still reports the slot
			// and isOverlayAvailable counts it. For example, addOverlay(0, f) then clearOverlay(1)
			// leaves two entries, {0: f, 1: null}.
			overlays.put(new Integer(overlayIndex), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = overlays.size()>0;
		}
		return ret;
	}
	
	/**
	 * Copies then clears under one lock hold, so each pending overlay change is handed out once;
	 * an overlay added after the copy waits for the next call.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			pendingOverlays.putAll(overlays);
			overlays.clear();
		}
		return pendingOverlays;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int quality, int timeout)
	{
		synchronized(lock)
		{
			// Requests accumulate: several calls before a drain all stay queued, unlike overlays,
			// which keep one entry per slot.
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult, quality, timeout));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = frameGrabs.size()>0;
		}
		return ret;
	}

	/**
	 * Drains the queue under the lock and returns the requests in the order they were added; an
	 * empty list means none were pending.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> pendingFrames = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			pendingFrames.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return pendingFrames;
	}

	
	public long getFrameSizeIndex()
	{
		long value = -1;
		synchronized(lock)
		{
			value = frameSizeIndex;
		}
		return value;
	}
	
	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

}
