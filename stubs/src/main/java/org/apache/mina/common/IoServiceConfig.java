// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

// settings of an acceptor/connector: the filter chain copied into each session, the session config
public class IoServiceConfig
{
	private final IoFilterChain filterChain = new IoFilterChain();
	protected IoSessionConfig sessionConfig = null;

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	/**
	 * The model is ignored here, unlike MINA, which keeps it for the service's sessions.
	 */
	public void setThreadModel(ThreadModel threadModel)
	{
	}

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}
}
