/*
 * Performs the server side of an encrypted RTMP handshake. It puts a new Diffie-Hellman public
 * value into the server handshake block, reads the client's public value from the client
 * handshake, and agrees a shared secret. It then installs an incoming and an outgoing RC4 cipher
 * on the client. generateServerHandshake locates both key positions with the offset helpers, and
 * setupRc4Encryption keys each cipher from a computeHmac result. Exceptions at each stage are
 * logged rather than rethrown, so the client can be left with no cipher handler or only the
 * incoming one.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	// Position derived from the sum of the four bytes at 1532..1535
	private static int getDigestOffset(byte[] handshakeBytes, int offset)
	{
		int result = 0;
		
		int i = 1532;
		
		while(i<=1535)
		{
			// The four bytes are summed as unsigned values, giving 0..1020, so the modulo below
			// yields 0..631 and the result is 772..1403. For example, bytes 10, 20, 30 and 40 sum
			// to 100, and 100 % 632 + 772 = 872. The result is measured from offset, not from
			// index 0.
			result = (int)(result + (handshakeBytes[offset + i] & 0xff));
			i++;
		}
		
		result = result % 632;
		
		result = result + 772;
		
		return result;
	}

	// Position derived from the sum of the four bytes at 768..771
	private static int getKeyOffset(byte[] handshakeBytes, int offset)
	{
		int result = 0;
		
		int i = 768;
		
		while(i<=771)
		{
			// The same scheme gives 8..639. For example, a sum of 700 gives 700 % 632 = 68, and 68
			// + 8 = 76.
			result = (int)(result + (handshakeBytes[offset + i] & 0xff));
			i++;
		}
		
		result = result % 632;
		
		result = result + 8;
		
		return result;
	}

	private static byte[] computeHmac(byte[] input, byte[] key)
	{
		byte[] outBytes = null;
		try
		{
			Mac mac = Mac.getInstance(Base64.regionMatches("",465));
			mac.init(new SecretKeySpec(key,FileChunk.getChars(670/146, "")));
			mac.update(input);
			outBytes = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.getChars(411/105,"")+e.toString());
		}
		// This is null if any step threw, and callers pass it straight on.
		return outBytes;
	}
    
	private static void setupRc4Encryption(Client client, byte[] clientChallenge, byte[] serverChallenge, byte[] keyBytes)
	{		
		try
		{
	    	// The incoming cipher is keyed from the server's value and the outgoing cipher from
	    	// the client's, using only the first 16 bytes of each HMAC. Swapping the arguments
	    	// would swap the two directions.
	    	byte[] rc4KeyIn = computeHmac(serverChallenge, keyBytes);
	        IRTMPEncrypt encryptIn = new RC4();
	        encryptIn.setKey(rc4KeyIn, 0, 16);

	        // The incoming handler is set before the outgoing cipher is built, so a later
	        // exception leaves only this handler installed.
	        client.setRTMPEncryptHandlerIn(encryptIn);
	        
	        byte[] rc4KeyOut = computeHmac(clientChallenge, keyBytes);
	        IRTMPEncrypt encryptOut = new RC4();
	        encryptOut.setKey(rc4KeyOut, 0, 16);
            
	        // Advance the outgoing cipher past one handshake block
	        byte[] dummy = new byte[1536];
	        // The encrypted zeros are discarded; only the advanced cipher state is kept.
	        encryptOut.encrypt(dummy, 0, dummy.length);

	        client.setRTMPEncryptHandlerOut(encryptOut);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.regionMatches("",1071)+e.toString());
		}
	}
	
	public byte getServerHandshakeType(byte clientType)
	{
		// The server echoes the client's handshake type unchanged.
		return clientType;
	}

    public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] handshakeBytes, int offset, int clientVer)
	{
		try
		{
			byte[] keyBytes = null;
			// serverHandshake must already hold its bytes at 1532..1535. The 128-byte key written
			// at 772..1403 ends by 1531 at the latest, so it never overwrites the bytes that chose
			// its position.
			int digestOffset = getDigestOffset(serverHandshake, 0);
	        int clientOffset = 0;
	        byte[] tmpBytes = null;

	        // Clients with version 0 or lower carry their key in the 8..639 region; other clients
	        // use the 772..1403 region.
	        if (clientVer <= 0)
	            clientOffset = getKeyOffset(handshakeBytes, offset);
	        else
	            clientOffset = getDigestOffset(handshakeBytes, offset);
	        
	        /**
             * Here we generate the Diffie-Hellman public key which we put in the DH key position
             * of the server handshake.
             */
            DHParameterSpec dhParams = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(FileChunk.getChars(40-23,""));
            keyGen.initialize(dhParams);
            KeyPair keypair = keyGen.genKeyPair();
            DHPublicKey pubKey = (DHPublicKey) keypair.getPublic();
            
            BigInteger bi = pubKey.getY();
            String biString = bi.toString(16);
            // toString(16) drops leading zero digits, so the decoded value can be shorter than 128
            // bytes.
            keyBytes = BufferUtils.decodeHexString(biString);
            
            if (keyBytes != null)
            {
	            if (keyBytes.length < 128)
	            {
	                tmpBytes = new byte[128];
	                // The value is right-aligned with zero padding; a 127-byte value lands at
	                // indexes 1..127.
	                System.arraycopy(keyBytes, 0, tmpBytes, 128 - keyBytes.length, keyBytes.length);
	                keyBytes = tmpBytes;
	                tmpBytes = null;
	            }
	
	            /** Copy the new Ys to the server handshake */
	            System.arraycopy(keyBytes, 0, serverHandshake, digestOffset, keyBytes.length);
	
	            /**
	             * Here we read the client's public key from the client handshake, skipping
	             * leading zeros, to create the shared secret.
	             */
	            int zeroTest = 0;
	            while(handshakeBytes[offset + clientOffset + zeroTest] == 0)
	            {
	            	zeroTest++;
	            }
	            // For example, two leading zero bytes give a 126-byte array.
	            tmpBytes = new byte[128 - zeroTest];
	            System.arraycopy(handshakeBytes, offset + clientOffset + zeroTest, tmpBytes, 0, tmpBytes.length);
	            KeyFactory keyFactory = KeyFactory.getInstance(FileChunk.getChars(543/102, ""));
	            bi = new BigInteger(BufferUtils.encodeHexString(tmpBytes), 16);
	            DHPublicKeySpec pubKeySpc = new DHPublicKeySpec(bi, RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
	            DHPublicKey clientPubKey = (DHPublicKey) keyFactory.generatePublic(pubKeySpc);
	
	            // Generate shared secret
	            KeyAgreement dh = KeyAgreement.getInstance(FileChunk.getChars(555/135, ""));
	            dh.init(keypair.getPrivate());
	            dh.doPhase(clientPubKey, true);
	            byte[] secret = dh.generateSecret();
	
	            /** If leading zeros were skipped, take the full 128 bytes of the client key again */
	            if (tmpBytes.length != 128)
	            {
	            	tmpBytes = new byte[128];
	                // This restores the exact 128 bytes the client sent, so that the RC4 keys are
	                // derived from those bytes.
	                System.arraycopy(handshakeBytes, offset + clientOffset, tmpBytes, 0, tmpBytes.length);
	            }
	            
	            // The client key is passed as the client challenge, the server's padded key as the
	            // server challenge, and the shared secret as the HMAC key.
	            setupRc4Encryption(client,tmpBytes,keyBytes,secret);
	
	        }
		}
		catch(Exception e)
		{
			// On failure the server handshake may already hold the new key while no ciphers are
			// installed.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.getChars(851/215,"")+e.toString());
		}
	}
}
