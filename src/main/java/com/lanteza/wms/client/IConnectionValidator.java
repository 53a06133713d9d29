package com.lanteza.wms.client;

/**
 * Decides whether a connection may be counted, given its counter, holder and key.
 */
public interface IConnectionValidator
{
	boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key);
}
