// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.executor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;

// Passes inbound events on in the executor's threads, one at a time and in order for each session
// (sessionCreated stays in the caller's thread). Writes pass straight through.
public class ExecutorFilter implements IoFilter
{
	private final Executor executor;
	private final Map<IoSession,ArrayDeque<Runnable>> queues = new HashMap<IoSession,ArrayDeque<Runnable>>();

	public ExecutorFilter(Executor executor)
	{
		this.executor = executor;
	}

	public void event(final NextFilter next, final IoSession session, final int type, final Object arg)
	{
		if (type == SESSION_CREATED)
		{
			next.event(session, type, arg);
			return;
		}
		synchronized (queues)
		{
			ArrayDeque<Runnable> queue = queues.get(session);
			boolean start = queue == null;
			if (start)
				queues.put(session, queue = new ArrayDeque<Runnable>());
			queue.add(() -> next.event(session, type, arg));
			if (!start)
				return;
		}
		executor.execute(() -> {
			while (true)
			{
				Runnable task;
				synchronized (queues)
				{
					ArrayDeque<Runnable> queue = queues.get(session);
					task = queue.poll();
					if (task == null)
					{
						queues.remove(session);
						return;
					}
				}
				task.run();
			}
		});
	}

	public void filterWrite(NextFilter next, IoSession session, WriteRequest request)
	{
		next.filterWrite(session, request);
	}
}
