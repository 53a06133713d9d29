// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

// hands the filter's work to the server's thread pool
public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
