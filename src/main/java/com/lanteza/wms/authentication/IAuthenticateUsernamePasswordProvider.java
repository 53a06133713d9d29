/*
 * Supplies passwords and the user check by username, and accepts the RTP session and vhost that a
 * check runs in.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
