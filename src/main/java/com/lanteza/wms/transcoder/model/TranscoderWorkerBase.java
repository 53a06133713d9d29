/*
 * Claims and submits a worker for one run at a time: runIfNeeded checks isRunning and the
 * subclass's isWorkWaiting under the lock before handing this worker to the pool. init has to come
 * first, because runIfNeeded and doNativeLogging use the transcoder and session it stores.
 */
package com.lanteza.wms.transcoder.model;

// base of the transcoder workers: a worker runs on the vhost handler thread pool while it has work waiting
public abstract class TranscoderWorkerBase implements ITranscoderWorker
{
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;

	public TranscoderWorkerBase()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	public void runIfNeeded()
	{
		synchronized(lock)
		{
			if (isRunning || !isWorkWaiting())
				return;
			// Claimed inside the lock but submitted outside it; no method in this class clears
			// isRunning, so later calls return early until it is cleared.
			isRunning = true;
		}
		liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			// Tells the caller whether a run was already claimed when the worker went inactive.
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public long incFrameCount()
	{
		synchronized(lock)
		{
			return ++frameCount;
		}
	}

	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// True only for an active worker that has counted at least one frame through
			// incFrameCount.
			return active && frameCount > 0;
		}
	}

	public Object getLock()
	{
		return lock;
	}
}
