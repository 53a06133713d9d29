/*
 * handleMessage queues work and submits this runner at most once at a time, and run drains the
 * queue. The scheduled flag is cleared under the same lock that adds, so no message is left
 * waiting without a run to handle it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// Hands received datagrams to their message handler on the executor, one at a time and in arrival order
public class UDPRunner implements Runnable
{
	private Executor executor = null;
	private LinkedList<Object[]> pending = new LinkedList<Object[]>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		// Without an executor the handler runs at once on the caller's thread and the queue is
		// skipped.
		if (executor == null)
		{
			handler.handleMessage(address, message);
			return;
		}
		synchronized (pending)
		{
			pending.add(new Object[]{address, handler, message});
			if (scheduled)
				return;
			scheduled = true;
		}
		// The runner is submitted outside the lock, so the caller does not hold the lock while the
		// executor takes the task.
		executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			Object[] item = null;
			synchronized (pending)
			{
				item = pending.poll();
				if (item == null)
				{
					scheduled = false;
					return;
				}
			}
			try
			{
				((IUDPMessageHandler)item[1]).handleMessage((SocketAddress)item[0], item[2]);
			}
			catch (Exception e)
			{
				// A failing handler is logged, and the loop goes on with the next message.
				WMSLoggerFactory.getLogger(UDPRunner.class).error(e.toString());
			}
		}
	}
}
