/*
 * Fires MINA both-idle events on an RTSP session. It prefers the idle frequency of the RTP session
 * named by the session info's RTSP session id, and otherwise uses the virtual host's RTP idle
 * frequency. The per-session value is looked up lazily and cached in sessionIdleTimeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Minus one means not yet resolved, so the lookup repeats on every tick until a frequency of
	 * zero or more is found. A cached zero settles the choice on the vhost default.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			if(	this.sessionHolder.vhost == null)
				return;
			if (this.sessionIdleTimeout < 0L)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) this.sessionHolder.session.getAttribute(FileChunk.getChars(1715,""));
				if (sessionInfo != null)
				{
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					if (rtspSessionId != null)
					{
						RTPSession rtpSession = this.sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if (rtpSession != null)
						{
							int sessionIdleFrequency = rtpSession.getIdleFrequency();
							if (sessionIdleFrequency >= 0)
								this.sessionIdleTimeout = sessionIdleFrequency;
						}
					}
				}
			}
			
			long idleFrequency = this.sessionHolder.vhost.getRTPIdleFrequency();
			// Only a positive cached value overrides the default; for example, a cached 0 with a
			// vhost frequency of 60000 still uses 60000.
			if (this.sessionIdleTimeout > 0L)
				idleFrequency = this.sessionIdleTimeout;
			long lastIoTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastIoTime != 0
					&& (currentTimeMillis - lastIoTime) >= idleFrequency)
			{
				this.sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				this.sessionHolder.session.getFilterChain().fireSessionIdle(this.sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.regionMatches("",129) + e.toString());
		}
	}
	
}
