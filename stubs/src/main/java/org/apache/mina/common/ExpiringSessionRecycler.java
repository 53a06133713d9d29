// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

// datagram sessions with no I/O for the expiry time (seconds, 0 = never) are closed
public class ExpiringSessionRecycler
{
	private final int expirationInterval;

	public ExpiringSessionRecycler()
	{
		this(60);
	}

	public ExpiringSessionRecycler(int expirationInterval)
	{
		this.expirationInterval = expirationInterval;
	}

	/**
	 * Only tests expiry; MINA's recycler also stores and finds sessions.
	 */
	public boolean isExpired(IoSession session, long now)
	{
		return expirationInterval > 0 && now - session.getLastIoTime() >= expirationInterval * 1000L;
	}
}
