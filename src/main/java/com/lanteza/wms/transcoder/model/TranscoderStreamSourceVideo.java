/*
 * Describes the video input of a transcoder stream. It holds decode settings (fourcc, GPU id,
 * encoding parameters, a deinterlace flag) and two queues guarded by a private lock: overlay
 * frames keyed by index, and frame-grab requests. Producers add to the queues under the lock. A
 * consumer checks isOverlayAvailable or isFrameGrabAvailable and drains the queue with the
 * matching getAndClear method, which copies and empties it in one lock hold, so no item is
 * returned twice.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	
	private int fourcc = 842094169;
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>(); 
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;

	
	public TranscoderStreamSourceVideo()
	{
	}

	@Override
	public void init(TranscoderStream parent)
	{
		// parent.getSource() must be non-null here, since its properties are read.
		super.init(parent);
		WMSProperties sourceProps = parent.getSource().getProperties();		
		// A default parameter is added only when the checked key is absent; its value depends on
		// the deinterlace flag as it stands at init time.
		if (!encodingParameters.containsKey(FileChunk.getChars(-65 - -43, "")))
			encodingParameters.put(FileChunk.getChars(35 - 38, ""), deinterlace ? "" : "");
		
		// A value in the source properties overrides the field; the current field value is the
		// fallback when the property is unset.
		logDecodingParameters = sourceProps.getPropertyBoolean(FileChunk.getChars(731 / 187, ""), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	/**
	 * Returns the live map, so changes made by a caller affect this object.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}
	
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(index), overlay);
		}
	}
	
	public void clearOverlay(int index)
	{
		synchronized(lock)
		{
			// A null is stored rather than the key removed, so the index stays queued:
			// isOverlayAvailable reports true and the next drain returns that index with a null
			// frame.
			overlays.put(new Integer(index), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		boolean isAvail = false;
		synchronized(lock)
		{
			isAvail = overlays.size() > 0;
		}
		return isAvail;
	}
	
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlaysCopy = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			overlaysCopy.putAll(overlays);
			// Copying and clearing in one lock hold means an overlay added concurrently lands
			// either in this copy or in the next one.
			overlays.clear();
		}
		return overlaysCopy;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			// Requests are appended in arrival order; this variant also records a target width and
			// height.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	@Override
	public boolean isFrameGrabAvailable()
	{
		boolean isAvail = false;
		synchronized(lock)
		{
			isAvail = frameGrabs.size() > 0;
		}
		return isAvail;
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> frameGrabsCopy = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			frameGrabsCopy.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return frameGrabsCopy;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}
