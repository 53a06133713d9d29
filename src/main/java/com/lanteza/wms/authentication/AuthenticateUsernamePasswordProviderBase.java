/*
 * Leaves password lookup and the user check to subclasses. The RTP session and vhost setters do
 * nothing, so a subclass overrides only the ones it needs.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setRTPSession(RTPSession rtpSession)
	{
	}

	public void setVHost(IVHost vhost)
	{
	}
}
