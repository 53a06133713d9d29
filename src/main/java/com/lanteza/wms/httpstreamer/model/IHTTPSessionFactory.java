/*
 * Contract for an object that creates HTTP streamer session instances.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	public abstract IHTTPStreamerSession createHTTPSessionInstance();
}
