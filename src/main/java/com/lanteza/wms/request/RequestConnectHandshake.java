/*
 * Answers an RTMP client's opening handshake. getServerHandshakeType gives the S0 byte, the Client
 * overload of generateServerHandshake gives S1, and the other overload gives S2. RTMPE work goes
 * to a secure provider, loaded once by reflection and shared by all threads. If no provider loads,
 * every client gets the plain version 3 answer and no ciphers are set up.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

// The server side of the RTMP handshake: the answer (S0 type byte, S1, S2) to a client's C0+C1.
// This is the plain handshake: S1 is time 0, version 0 and random bytes, S2 echoes C1. The digest form
// needs the product's handshake keys, which are not in the code, so client digests are not checked here.
// For RTMPE (C0 type 6 or 8) the secure provider (if present) puts its Diffie-Hellman key
// into S1 and sets up the client's ciphers.
public class RequestConnectHandshake
{
	/**
	 * Size of C1, S1 and S2; both S1 and S2 are always built at this length.
	 */
	public static final int HANDSHAKE_SIZE = 1536;

	// the 1024-bit MODP group (RFC 2409, section 6.2) and its generator, for the RTMPE key exchange
	public static BigInteger pHandshake = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1" +
			"29024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
			"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245" +
			"E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
			"FFFFFFFFFFFFFFFF", 16);
	public static BigInteger gHandshake = BigInteger.valueOf(2);

	/**
	 * Must stay above clientHandshakeRTMPFMS3, because static fields initialize in source order
	 * and newServerHandshake needs it. That S1 is built once, so everyone using it shares the same
	 * random bytes.
	 */
	private static final SecureRandom random = new SecureRandom();

	// S1 of the plain handshake
	public static final byte[] clientHandshakeRTMPFMS3 = newServerHandshake();

	private static IRTMPTransportSecureHandshakeProvider secureProvider = null;
	private static boolean secureProviderLoaded = false;

	// time 0, version 0, then random bytes
	private static byte[] newServerHandshake()
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		random.nextBytes(ret);
		for (int i = 0; i < 8; i++)
			ret[i] = 0;
		return ret;
	}

	private static synchronized IRTMPTransportSecureHandshakeProvider getSecureProvider()
	{
		if (!secureProviderLoaded)
		{
			// The flag is set before the attempt, so a failed load is never retried and the
			// provider stays null.
			secureProviderLoaded = true;
			try
			{
				Class<?> providerClass = Class.forName("com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider");
				// Any failure here is caught and logged at debug level, leaving secureProvider
				// null. That covers a missing class, no usable no-argument constructor, or an
				// object of the wrong type.
				secureProvider = (IRTMPTransportSecureHandshakeProvider) providerClass.getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).debug(e.toString());
			}
		}
		return secureProvider;
	}

	private static boolean isSecureType(byte clientType)
	{
		// Any other C0 value gets the plain answer without the provider ever being loaded.
		return clientType == 6 || clientType == 8;
	}

	// where C1 (starting at offset in the client bytes) holds its key block: without the handshake keys
	// the client digest can't be checked, so this is the location the plain handshake uses
	public static int getClientHandshakeLocation(byte[] handshakeBytes, int offset)
	{
		return 1;
	}

	// S0: RTMP version 3, or the RTMPE type the secure provider answers
	public static byte getServerHandshakeType(byte clientType)
	{
		// A secure type with no provider falls back to 3, so an RTMPE client is answered as plain
		// RTMP.
		IRTMPTransportSecureHandshakeProvider provider = isSecureType(clientType) ? getSecureProvider() : null;
		if (provider != null)
			return provider.getServerHandshakeType(clientType);
		return 3;
	}

	// S2: the echo of C1
	public static byte[] generateServerHandshake(byte[] handshakeBytes, int offset, int clientHandshakeLocation, boolean encrypted)
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		// Copies up to 1536 bytes from offset, and a short C1 leaves the tail zero. An offset past
		// the end gives a negative count, and arraycopy throws. clientHandshakeLocation and
		// encrypted are not read.
		System.arraycopy(handshakeBytes, offset, ret, 0, Math.min(HANDSHAKE_SIZE, handshakeBytes.length - offset));
		return ret;
	}

	// S1 for a client: a fresh S1; for RTMPE the secure provider adds its public key and sets up the ciphers
	public static byte[] generateServerHandshake(Client client, byte[] handshakeBytes, int offset, int clientHandshakeLocation, boolean encrypted)
	{
		byte[] ret = newServerHandshake();
		// Only the encrypted flag decides whether the provider is asked. clientHandshakeLocation
		// is passed on as the provider's clientVer argument.
		IRTMPTransportSecureHandshakeProvider provider = encrypted ? getSecureProvider() : null;
		if (provider != null)
			provider.generateServerHandshake(ret, client, handshakeBytes, offset, clientHandshakeLocation);
		return ret;
	}
}
