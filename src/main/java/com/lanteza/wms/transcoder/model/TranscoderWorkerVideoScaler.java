/*
 * Moves decoded video frames into encoder frame slots and hands them to the video encoders.
 * Decoded frames arrive through addDecodedFrame and encoder completions through
 * markEncoderFrameDone; both are recorded in the session video state under its lock, followed by
 * runIfNeeded. Each run cycle takes the next encoder frame index and a decoded frame, and pushes
 * pending source and destination overlay, rectangle and padding changes to the native session. It
 * then transfers the frame, serves pending frame grabs, advances the decoder, and gives the frame
 * to every encoder that is not pass-through. The loop stops when inactive, when either index or
 * frame is missing, or past maxCycleCount.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	public TranscoderWorkerVideoScaler()
	{
		super();
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		// This is the session video lock, not the session data lock used by the data encoder and
		// sort-adder workers.
		this.lock = sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}
	
	public void markEncoderFrameDone(long encoderFrameIndex)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrameIndex);
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	public void run()
	{
		TranscoderDecodedFrame decodedFrame = null;
		long encoderNextFrame = -1;
		int cycleCount = 0;
		while(true)
		{
			try
			{
				synchronized(lock)
				{
					boolean doExit = false;
					if (!active || cycleCount > maxCycleCount)
						doExit = true;
					else
					{
						// A negative index ends the pass before any decoded frame is popped, so
						// queued frames stay in sessionVideo for a later run.
						encoderNextFrame =	sessionVideo.getEncoderNextFrame();
						if (encoderNextFrame < 0)
							doExit = true;
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame == null)
								doExit = true;
							else
								cycleCount++;
						}
					}
					if(doExit)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// The before and after notifications bracket the overlay updates, the native
				// transfer and the frame grabs. Both receive frameCount before it is incremented.
				sessionVideo.notifyOnBeforeScaleFrame(streamSourceVideo, frameCount);
					
				// check for source overlays
				if (streamSourceVideo.isOverlayAvailable())
				{
					// Pending source overlays are taken and cleared in one call, so each change is
					// applied once. A null entry passes null for that index to the native decoder
					// buffer. A disabled overlay, or one whose loaded frame is not valid, makes no
					// native call for that index.
					Map<Integer, TranscoderVideoOverlayFrame> queue = streamSourceVideo.getAndClearPendingOverlays();
					for(int overlayIndex : queue.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = queue.get(overlayIndex);
						if (overlayFrame == null)
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, null);
						else
						{
							if (!overlayFrame.isEnabled())
								continue;

							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							
							if (!videoFrame.isValid())
								continue;
							
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, videoFrame);
						}
					}
				}
					
				// update destination rects, padding and overlays
				for(TranscoderStreamDestination dst : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo video = dst.getVideo();

					long encoderFrameSizeIndex = video.getFrameSizeIndex();
					
					// Destinations with a negative frame size index get no rectangle, padding or
					// overlay update in this cycle. Their change flags are not cleared, so the
					// changes stay pending.
					if (encoderFrameSizeIndex < 0)
						continue;
					
					if (video.checkAndClearDidDstRectChange())
					{
						int[] dstRect = video.getDstRect();
						long[] rect = null;
						// The int rectangle is widened to long for the native call by copying
						// exactly four entries; a null rectangle is passed as null.
						if (dstRect != null)
						{
							rect = new long[4];
							for(int i=0; i<4; i++)
								rect[i] = dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderFrameSizeIndex, rect);
					}
					
					if (video.checkAndClearDidPaddingChange())
					{
						int[] padding = video.getPadding();
						long[] outPadding = null;
						if (padding != null)
						{
							outPadding = new long[4];
							for(int i=0; i<4; i++)
								outPadding[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderFrameSizeIndex, outPadding);
					}
					
					// check for destination overlays
					if (video.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> queue = video.getAndClearPendingOverlays();
						for(int overlayIndex : queue.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = queue.get(overlayIndex);
							if (overlayFrame == null)
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameSizeIndex, overlayIndex, null);
							else
							{
								if (!overlayFrame.isEnabled())
									continue;
								
								overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
								TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();

								if (!videoFrame.isValid())
									continue;
								
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameSizeIndex, overlayIndex, videoFrame);
							}
						}
					}
				}

				try
				{
					// Both indices are reduced modulo the buffer sizes, so the counters wrap
					// around. For example, decoderNextFrame 10 with 4 decoder frames reads slot 2,
					// and encoderNextFrame 7 with 3 encoder frames writes slot 1. A failed
					// transfer is only logged, and the cycle still goes on to frame grabs and the
					// encoders.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(431 / 63, "") + e.toString());
				}

				// copy the decoded frame for each pending frame grab
				if (streamSourceVideo.isFrameGrabAvailable())
				{
					// Each grab copies the decoded frame from its decoder slot at the requested
					// width and height. The copy is handed to the vhost handler thread pool only
					// when the native call filled bytes; otherwise the request is dropped.
					List<TranscoderFrameGrabHolder> list = streamSourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : list)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(frameGrabHolder.width);
						videoFrame.setHeight(frameGrabHolder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
						if (videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner grabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(grabRunner);
						}
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(streamSourceVideo, frameCount);
				
				frameCount++;

				synchronized(lock)
				{
					// Bookkeeping returns under the lock after the native work. The decoder's
					// current frame and the sent counter advance once per cycle, however many
					// encoders take the frame.
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int totalEncoders = 0;

					for(TranscoderWorkerVideoEncoder videoEncoder : videoEncoderWorkers)
					{
						if (videoEncoder.isPassThrough())
							continue;
						
						totalEncoders++;
						// The same decodedFrame object goes to every non-pass-through encoder,
						// stamped with the encoder index it was transferred into.
						decodedFrame.encoderNextFrame = encoderNextFrame;
						videoEncoder.addEncoderFrame(decodedFrame);
					}
					
					// The encoder index is registered with the number of encoders that received
					// the frame; if every encoder is pass-through, no counter is recorded.
					if (totalEncoders > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, totalEncoders);
				}
			}
			catch(Exception e)
			{
				// Any other exception is logged and the loop starts its next cycle.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches("", 549 / 84) + e.toString());
				e.printStackTrace();
			}
		}
		
	}

}
