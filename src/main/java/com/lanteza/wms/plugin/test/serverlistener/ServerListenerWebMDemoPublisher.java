/*
 * A class in the server listener test package with no fields or methods.
 */
package com.lanteza.wms.plugin.test.serverlistener;

public class ServerListenerWebMDemoPublisher
{
}
