/*
 * Fires a MINA both-idle event on an HTTP streaming session at the idle frequency its streamer
 * adapter reports. The adapter is found through the session info attribute, and the method returns
 * quietly while the vhost, session, info or adapter is absent.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			if(	this.sessionHolder.vhost == null || this.sessionHolder.session == null)
				return;
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) this.sessionHolder.session.getAttribute(Base64.regionMatches("",1029));
			if (sessionInfo == null)
				return;
			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter == null)
				return;

			long idleFrequency = httpStreamerAdapter.getIdleFrequency();

			long lastIoTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// Elapsed time here is measured from the last idle event alone, so events repeat every
			// idleFrequency ms even while data flows. The lastIoTime value only excludes sessions
			// with no recorded time at all. If no idle event has been recorded yet, lastIdleTime
			// is zero and the first tick fires at once.
			long lastIdleTime = this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

			if (idleFrequency > 0 && lastIoTime != 0
					&& (currentTimeMillis - lastIdleTime) >= idleFrequency)
			{
				this.sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				this.sessionHolder.session.getFilterChain().fireSessionIdle(this.sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.regionMatches("",-31) + e.toString());
		}
	}

}
