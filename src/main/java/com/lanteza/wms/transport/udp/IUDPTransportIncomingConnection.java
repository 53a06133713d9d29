/*
 * Marker type for an incoming UDP connection, implemented by UnicastIncomingConnection.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
}
