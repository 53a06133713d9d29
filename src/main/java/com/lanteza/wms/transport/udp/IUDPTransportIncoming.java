/*
 * Marker type for an incoming UDP transport; it declares no methods.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncoming
{
}
