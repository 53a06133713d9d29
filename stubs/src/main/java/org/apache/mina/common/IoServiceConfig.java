// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

// settings of an acceptor/connector: the filter chain copied into each session, the thread model, the session config
public class IoServiceConfig
{
	private final IoFilterChain filterChain = new IoFilterChain();
	private ThreadModel threadModel = ThreadModel.MANUAL;
	protected IoSessionConfig sessionConfig = null;

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	public ThreadModel getThreadModel()
	{
		return threadModel;
	}

	public void setThreadModel(ThreadModel threadModel)
	{
		this.threadModel = threadModel;
	}

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}
}
