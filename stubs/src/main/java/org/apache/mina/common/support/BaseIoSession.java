// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common.support;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.WriteFuture;

// Session state shared by the socket and datagram sessions: attributes, counters, write queue and listeners,
// idle times. A daemon checker fires sessionIdle events and ends sessions whose close hangs.
public abstract class BaseIoSession implements IoSession
{
	private static final Set<BaseIoSession> live = ConcurrentHashMap.newKeySet();
	private static final ExecutorService idlePool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "IoSessionIdle"); t.setDaemon(true); return t; });
	static
	{
		Thread t = new Thread(BaseIoSession::checkAll, "IoSessionIdleChecker");
		t.setDaemon(true);
		t.start();
	}

	private final IoHandler handler;
	private final IoFilterChain filterChain;
	protected final IoSessionConfig config;
	private final Map<String,Object> attributes = new HashMap<String,Object>();
	private final CopyOnWriteArrayList<IWriteListener> writeListeners = new CopyOnWriteArrayList<IWriteListener>();
	protected final ArrayDeque<IoFilter.WriteRequest> writeQueue = new ArrayDeque<IoFilter.WriteRequest>();
	private final AtomicLong nextWriteId = new AtomicLong();
	private final Object writeLock = new Object();
	private final long creationTime = System.currentTimeMillis();
	private volatile long lastReadTime = creationTime, lastWriteTime = creationTime, readBytes, writtenBytes, scheduledBytes, messageBytesWaiting;
	private final long[] idleTime = new long[3], lastIdleTime = new long[3];
	private volatile boolean idleFiring = false;
	protected volatile boolean closing = false;
	private volatile long closeRequested = 0;
	private boolean closed = false;
	private final DefaultIoFuture closeFuture = new DefaultIoFuture(this);

	protected BaseIoSession(IoHandler handler, IoServiceConfig serviceConfig, IoSessionConfig config)
	{
		this.handler = handler;
		this.filterChain = new IoFilterChain(serviceConfig == null ? null : serviceConfig.getFilterChain());
		this.config = config;
	}

	// transport: send or queue the request's buffers
	protected abstract void doWrite(IoFilter.WriteRequest request);
	// transport: release the connection
	protected abstract void doClose();

	// fires created and opened and starts idle checking
	protected void open()
	{
		live.add(this);
		filterChain.fireSessionCreated(this);
		filterChain.fireSessionOpened(this);
	}

	public WriteFuture write(Object message)
	{
		DefaultIoFuture future = new DefaultIoFuture(this);
		if (closing || message == null)
		{
			future.setDone(null, false, null);
			return future;
		}
		// one write at a time goes through the listeners and the (possibly stateful) encoder into the queue
		synchronized (writeLock)
		{
			IoFilter.WriteRequest request = new IoFilter.WriteRequest(message, future, nextWriteId.getAndIncrement());
			for (IWriteListener l : writeListeners)
				l.onQueWriteRequest(request);
			filterChain.fireFilterWrite(this, request);
		}
		return future;
	}

	// end of the filter chain
	public void enqueueWrite(IoFilter.WriteRequest request)
	{
		doWrite(request);
	}

	public void failWrite(IoFilter.WriteRequest request, Throwable cause)
	{
		synchronized (writeQueue)
		{
			if (writeQueue.remove(request))
				scheduledBytes -= request.getSize();
		}
		((DefaultIoFuture)request.getFuture()).setDone(null, false, cause);
		if (cause != null && !closing)
			filterChain.fireExceptionCaught(this, cause);
	}

	protected void queue(IoFilter.WriteRequest request)
	{
		synchronized (writeQueue)
		{
			writeQueue.add(request);
			scheduledBytes += request.getSize();
			writeQueue.notifyAll();
		}
	}

	protected void wrote(IoFilter.WriteRequest request, long count)
	{
		writtenBytes += count;
		lastWriteTime = System.currentTimeMillis();
		if (request != null)
			for (IWriteListener l : writeListeners)
				l.onWriteWriteRequest(request, count);
	}

	protected void completed(IoFilter.WriteRequest request)
	{
		synchronized (writeQueue)
		{
			if (writeQueue.remove(request))
				scheduledBytes -= request.getSize();
		}
		for (IWriteListener l : writeListeners)
			l.onCompleteWriteRequest(request);
		((DefaultIoFuture)request.getFuture()).setDone(null, true, null);
		filterChain.fireMessageSent(this, request.getMessage());
	}

	protected void received(Object message, int count)
	{
		readBytes += count;
		lastReadTime = System.currentTimeMillis();
		filterChain.fireMessageReceived(this, message);
	}

	public IoFuture close()
	{
		synchronized (writeQueue)
		{
			if (closing)
				return closeFuture;
			closing = true;
			closeRequested = System.currentTimeMillis();
			writeQueue.notifyAll();
		}
		closeRequested();
		return closeFuture;
	}

	// the socket writer closes once its queue is sent; others close now
	protected void closeRequested()
	{
		closeNow();
	}

	// closes at once: pending writes fail, sessionClosed is fired once
	protected void closeNow()
	{
		synchronized (writeQueue)
		{
			if (closed)
				return;
			closed = true;
		}
		closing = true;
		live.remove(this);
		doClose();
		IoFilter.WriteRequest[] pending;
		synchronized (writeQueue)
		{
			pending = writeQueue.toArray(new IoFilter.WriteRequest[0]);
			writeQueue.clear();
			scheduledBytes = 0;
			writeQueue.notifyAll();
		}
		for (IoFilter.WriteRequest r : pending)
			((DefaultIoFuture)r.getFuture()).setDone(null, false, null);
		filterChain.fireSessionClosed(this);
		closeFuture.setDone(null, true, null);
	}

	public boolean isConnected() { return !closed; }
	public IoHandler getHandler() { return handler; }
	public IoFilterChain getFilterChain() { return filterChain; }

	public Object getAttribute(String key) { synchronized (attributes) { return attributes.get(key); } }
	public Object setAttribute(String key, Object value) { synchronized (attributes) { return value == null ? attributes.remove(key) : attributes.put(key, value); } }
	public Object removeAttribute(String key) { synchronized (attributes) { return attributes.remove(key); } }

	public long getLastIoTime() { return Math.max(lastReadTime, lastWriteTime); }
	public long getLastReadTime() { return lastReadTime; }
	public long getReadBytes() { return readBytes; }
	public long getWrittenBytes() { return writtenBytes; }
	public int getScheduledWriteRequests() { synchronized (writeQueue) { return writeQueue.size(); } }
	public int getScheduledWriteBytes() { return (int)scheduledBytes; }
	public long getFirstWriteRequestId() { synchronized (writeQueue) { return writeQueue.isEmpty() ? -1 : writeQueue.peek().getWriteId(); } }
	public long getMessageBytesWaiting() { return messageBytesWaiting; }
	public void setMessageBytesWaiting(long count) { messageBytesWaiting = count; }

	// idle state is guarded by idleTime (handlers lock the session itself)
	public void setIdleTimeInMillis(IdleStatus status, long millis) { synchronized (idleTime) { idleTime[index(status)] = millis; } }
	public long getIdleTimeInMillis(IdleStatus status) { synchronized (idleTime) { return idleTime[index(status)]; } }
	public long getLastIdleTime(IdleStatus status) { synchronized (idleTime) { return lastIdleTime[index(status)]; } }

	public void increaseIdleCount(IdleStatus status)
	{
		synchronized (idleTime)
		{
			lastIdleTime[index(status)] = System.currentTimeMillis();
		}
	}

	private static int index(IdleStatus status)
	{
		return status == IdleStatus.READER_IDLE ? 0 : status == IdleStatus.WRITER_IDLE ? 1 : 2;
	}

	public void addWriteListener(IWriteListener listener) { writeListeners.addIfAbsent(listener); }
	public void clearWriteListeners() { writeListeners.clear(); }

	// called about every 50 ms by the checker
	protected void check(long now)
	{
		// A close still pending after 10 seconds is forced here; MINA 1.x sets no such limit and
		// waits for the queued writes.
		if (closing)
		{
			if (now - closeRequested > 10000)
				closeNow();
			return;
		}
		if (idleFiring)
			return;
		for (final IdleStatus status : new IdleStatus[] {IdleStatus.READER_IDLE, IdleStatus.WRITER_IDLE, IdleStatus.BOTH_IDLE})
		{
			int i = index(status);
			long last;
			synchronized (idleTime)
			{
				if (idleTime[i] <= 0)
					continue;
				last = Math.max(i == 0 ? lastReadTime : i == 1 ? lastWriteTime : getLastIoTime(), lastIdleTime[i]);
				if (now - last < idleTime[i])
					continue;
				increaseIdleCount(status);
			}
			idleFiring = true;
			idlePool.execute(() -> {
				try
				{
					filterChain.fireSessionIdle(this, status);
				}
				finally
				{
					idleFiring = false;
				}
			});
			return;
		}
	}

	private static void checkAll()
	{
		while (true)
		{
			try
			{
				Thread.sleep(50);
				long now = System.currentTimeMillis();
				for (BaseIoSession s : live)
					s.check(now);
			}
			catch (Throwable t)
			{
			}
		}
	}
}
