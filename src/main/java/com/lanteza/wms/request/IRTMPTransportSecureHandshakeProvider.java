/*
 * RequestConnectHandshake loads an implementation by reflection. It calls getServerHandshakeType
 * for C0 types 6 and 8, and generateServerHandshake to fill a fresh S1 buffer.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

// makes the server side of the RTMPE (encrypted) handshake and sets up the client's ciphers
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientType);

	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] handshakeBytes, int offset, int clientVer);
}
