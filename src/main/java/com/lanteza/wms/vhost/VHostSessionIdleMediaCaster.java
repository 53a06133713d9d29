/*
 * Applies a media caster's own idle timeout to its session. The caster is read from a session
 * attribute on every tick, and once the session has gone that long without I/O or an idle event, a
 * MINA both-idle event is fired through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			// A missing attribute leaves mediaCaster null, so the next call throws and the catch
			// below logs instead of firing.
			IMediaCaster mediaCaster = (IMediaCaster) this.sessionHolder.session.getAttribute(Base64.regionMatches("",4));
			long idleTimeout = mediaCaster.getIdleTimeout();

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
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.regionMatches("",28 ) + e.toString());
		}
	}

}
