/*
 * Sets up an authentication method with its configuration item, either for one application
 * instance or for a whole vhost.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem);
	public void init(IVHost vhost, AuthenticationItem authItem);
}
