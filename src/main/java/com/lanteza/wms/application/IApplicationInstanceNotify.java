package com.lanteza.wms.application;

/**
 * A listener told when an application instance is created and when it is destroyed.
 */
public interface IApplicationInstanceNotify
{
	void onApplicationInstanceCreate(IApplicationInstance applicationInstance);
	void onApplicationInstanceDestroy(IApplicationInstance applicationInstance);
}
