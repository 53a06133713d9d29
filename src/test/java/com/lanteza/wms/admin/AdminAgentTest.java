package com.lanteza.wms.admin;

import static org.junit.Assert.*;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.vhost.IVHost;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

public class AdminAgentTest
{
	private Server server = null;

	@After
	public void tearDown()
	{
		ServerTestSupport.stop(server);
		ServerTestSupport.unlicense();
	}

	// job: a started application gets its MBean in the platform MBean server through the admin agent's listeners,
	// and loses it when it is shut down. Object names are built from hidden parts around the vhost and application
	// names, so the vhost name carries the domain; the admin object type list entry is hidden too ("").
	// An application is announced to its listeners only on a licensed server (VHost reads the licence mask).
	@Test(timeout = 20000)
	public void applicationMBeanInPlatformServer() throws Exception
	{
		ServerTestSupport.license();
		server = ServerTestSupport.startServer(s -> s.getAdminInterfaceObjectList().add(""));
		IVHost vhost = ServerTestSupport.startVHost(server, "t1adm:vhost=", ServerTestSupport.vhostHome("t1app"), 0);
		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("t1adm:vhost=t1app");
		assertFalse(mbeans.isRegistered(name));
		assertTrue(vhost.startApplicationInstance("t1app", "i1"));
		assertTrue(mbeans.isRegistered(name));
		vhost.shutdownApplication("t1app");
		assertFalse(mbeans.isRegistered(name));
	}
}
