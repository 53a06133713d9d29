/*
 * Base for the idle checkers, giving each one the holder of the session it watches.
 */
package com.lanteza.wms.vhost;

// base of the per-protocol session idle checkers
public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
