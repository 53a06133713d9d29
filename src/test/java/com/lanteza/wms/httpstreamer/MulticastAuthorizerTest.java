package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;

// The Silverlight multicast authorizer answers an authorization request. The module's stream-name
// property key and split are hidden (""), so the test acquires the authorizer for a group as the module would.
// 127.0.0.1 stands in for the multicast group so nothing leaves the host: the authorizer echoes a request to
// group:9430 (its own fixed port); the receiver, bound to 127.0.0.1:9430 and connected to it, gets only that echo.
public class MulticastAuthorizerTest
{
	@Test
	public void answersAuthorizationRequestOnly() throws Exception
	{
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		int port = SmoothStreamingMulticastAuthorizer.LISTENER_PORT;
		SmoothStreamingMulticastAuthorizers ssa = SmoothStreamingMulticastAuthorizers.getInstance();
		long id = ssa.acquireAuthorizer("127.0.0.1");
		try (DatagramSocket rx = new DatagramSocket(null); DatagramSocket tx = new DatagramSocket(0, lo))
		{
			rx.setReuseAddress(true);
			rx.bind(new InetSocketAddress(lo, port));
			rx.connect(lo, port);
			rx.setSoTimeout(3000);
			byte[] name = "live".getBytes();
			byte[] req = new byte[14 + name.length + 4];
			req[0] = 'S'; req[1] = 'L'; req[3] = 1;
			req[8] = 100; req[10] = 7; req[12] = (byte)name.length; req[13] = 4;
			System.arraycopy(name, 0, req, 14, name.length);
			System.arraycopy(lo.getAddress(), 0, req, 14 + name.length, 4);
			byte[] bad = req.clone();
			bad[0] = 'X';
			byte[] answered = req.clone();
			answered[4] = 1;
			Thread.sleep(200);
			tx.send(new DatagramPacket(bad, bad.length, lo, port));
			tx.send(new DatagramPacket(answered, answered.length, lo, port));
			tx.send(new DatagramPacket(req, req.length, lo, port));
			DatagramPacket got = new DatagramPacket(new byte[1500], 1500);
			rx.receive(got);
			// the first answer is the request echoed back marked authorized: the others were refused
			assertArrayEquals(answered, Arrays.copyOf(got.getData(), got.getLength()));
		}
		finally
		{
			assertTrue(ssa.releaseAuthorizer(id));
		}
		assertNull(ssa.getAuthorizer(id));
	}

	// A cloned PlayReady key info carries the header fields too: it equals the original and builds the same header.
	@Test
	public void playReadyKeyInfoCloneKeepsHeaderFields() throws Exception
	{
		PlayReadyKeyInfo info = new PlayReadyKeyInfo();
		info.setKeyId(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		info.setLicenseURL("http://127.0.0.1/license");
		info.setWRMDSID("dsid1");
		info.setWRMCustomAttributeXMLNS("urn:custom");
		info.addWRMCustomAttribute("tenant", "t1");
		info.setWRMHeaderXMLNS("urn:header");
		info.setWRMHeaderVersion("4.0.0.0");
		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)info.clone();
		assertEquals(info, copy);
		assertEquals(info.getWRMHeaderStr(), copy.getWRMHeaderStr());
	}
}
