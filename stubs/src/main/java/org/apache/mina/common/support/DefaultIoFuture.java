// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common.support;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.WriteFuture;

// one future for connects and writes: done with a session (connected/written) or with a failure
public class DefaultIoFuture implements ConnectFuture, WriteFuture
{
	private IoSession session;
	private Throwable failure;
	private boolean ready;

	public DefaultIoFuture(IoSession session)
	{
		this.session = session;
	}

	public synchronized void setDone(IoSession session, boolean ok, Throwable failure)
	{
		if (ready)
			return;
		if (session != null)
			this.session = session;
		this.failure = failure;
		this.ready = true;
		notifyAll();
	}

	public synchronized IoSession getSession()
	{
		if (failure != null)
			throw failure instanceof RuntimeIOException ? (RuntimeIOException)failure : new RuntimeIOException(failure);
		return session;
	}

	public void join()
	{
		join(0);
	}

	public synchronized boolean join(long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		try
		{
			while (!ready)
			{
				long wait = timeoutMillis <= 0 ? 0 : end - System.currentTimeMillis();
				if (timeoutMillis > 0 && wait <= 0)
					break;
				wait(wait);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return ready;
	}
}
