/*
 * Hands idle handling for an RTMP session to its client. When the client's idle frequency is
 * positive and the session has gone that long without I/O or an idle event, the client's doIdle
 * runs instead of a filter chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			long idleFrequency = this.sessionHolder.client.getIdleFrequency();
			long lastIdleTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastIdleTime != 0 && (currentTimeMillis - lastIdleTime) >= idleFrequency)
			{
				this.sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(FileChunk.getChars(2655,"") + e.toString());
		}
	}
	
}
