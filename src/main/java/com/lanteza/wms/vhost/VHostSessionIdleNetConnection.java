/*
 * Drives the idle work of a net connection session on each tick. The connection's idle handler
 * runs once its idle frequency has passed since the session's last idle event, and the ping
 * timeout and last idle ping checks run on every tick regardless.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			INetConnection netConnection = (INetConnection) this.sessionHolder.session.getAttribute(Base64.regionMatches("",2205));
			// With no idle handler, doIdle is skipped but the ping checks below still run.
			if (netConnection.getIdleHandler() != null && (currentTimeMillis - this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= netConnection.getIdleFrequency())
			{
				netConnection.doIdle();
			}
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.regionMatches("",652/ 111) + e.toString());
		}
	}
	
}
