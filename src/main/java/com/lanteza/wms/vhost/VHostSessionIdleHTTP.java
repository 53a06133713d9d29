/*
 * Checks on each idle-worker tick whether an HTTP session has been quiet for at least the virtual
 * host's keep-alive timeout. When it has, it raises a MINA both-idle event through the session's
 * filter chain so the chain's idle handling runs.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			IVHost vhost = this.sessionHolder.vhost;

			long idleTimeout = vhost.getKeepAliveTimeout();

			// The quiet period runs from the later of the last I/O and the last idle event, so a
			// fired event restarts the count.
			long lastIdleTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (idleTimeout > 0 && lastIdleTime != 0
					&& (currentTimeMillis - lastIdleTime) >= idleTimeout)
			{
				this.sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				this.sessionHolder.session.getFilterChain().fireSessionIdle(this.sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.regionMatches("",-50) + e.toString());
		}
	}

}
