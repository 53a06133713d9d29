package com.lanteza.wms.application;

/**
 * A listener told when an application is created and when it is destroyed.
 */
public interface IApplicationNotify
{
	void onApplicationCreate(IApplication application);
	void onApplicationDestroy(IApplication application);
}
