/*
 * Exercises the HTTP providers by calling them directly rather than over a connection. Each test
 * builds a response message, passes a hand-made request (or null) to a provider or to
 * HTTPRequestAdapter.service, then reads the response body back as text and matches it. Only the
 * bound-port test starts a Server, which tearDown stops through the shared field; the other tests
 * construct their providers on their own.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Test;

// The HTTP providers answer plain HTTP on a host port. Over the wire a connection's first message stops at the
// licence check in ServerHandler (it reads licence entries under hidden keys), so requests are handed to
// HTTPRequestAdapter, as ServerHandler.dispatchAndRespond does for an HTTP session, or to the provider.
public class HTTPProvidersTest
{
	/**
	 * Set only by serverInfoOnBoundHostPort, so in the other tests tearDown hands null to
	 * ServerTestSupport.stop.
	 */
	private Server server = null;

	@After
	public void tearDown()
	{
		ServerTestSupport.stop(server);
	}

	/**
	 * The body holds only the request line and the blank line that ends the headers, and the
	 * header length covers all of it, so the request carries no content. For "serverinfo" that is
	 * 28 bytes. Path, vhost and host port are set on the message directly rather than parsed from
	 * the body.
	 */
	private static RtmpRequestMessage request(IVHost vhost, HostPort hostPort, String path)
	{
		byte[] header = ("GET /" + path + " HTTP/1.1\r\n\r\n").getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setPath(path);
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		return request;
	}

	/**
	 * Copies the bytes between the buffer's position and its limit, advancing the position, and
	 * decodes them with the platform charset.
	 */
	private static String body(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes);
	}

	// the server-info provider of a host port bound by the server answers with the vhost's live figures
	@Test(timeout = 20000)
	public void serverInfoOnBoundHostPort() throws Exception
	{
		server = new Server();
		server.startServer();
		int port = ServerTestSupport.freePort();
		HostPort hostPort = ServerTestSupport.hostPort(port);
		HTTPServerInfoXML provider = new HTTPServerInfoXML();
		// A "*" filter lets the provider take any request path, including "serverinfo".
		provider.setRequestFilters("*");
		provider.init();
		hostPort.addHttpProvider(provider);
		// 37 becomes the connection limit, so in the body the run of digits for seconds running is
		// followed by "37" and then four zero connection counts, which gives the "370000" the
		// regex expects.
		IVHost vhost = ServerTestSupport.startVHost(server, "infovhost", ServerTestSupport.vhostHome(), 37, hostPort);
		// Connecting throws unless something is listening on the port, so this fails early if the
		// vhost has not bound the host port.
		new Socket("127.0.0.1", port).close();

		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(request(vhost, hostPort, "serverinfo"), response);
		// tags are hidden: name, seconds running, connection limit, current/total/accepted/rejected connections
		assertTrue(body(response), body(response).matches("(?s).*infovhost[0-9.E-]+370000.*"));
	}

	// the crossdomain handler serves the configured policy file
	@Test
	public void crossdomainServesPolicyFile() throws Exception
	{
		File policy = File.createTempFile("crossdomain", ".xml");
		policy.deleteOnExit();
		Files.write(policy.toPath(), "<cross-domain-policy/>\n".getBytes());
		HTTPCrossdomainHandler handler = new HTTPCrossdomainHandler();
		WMSProperties props = new WMSProperties();
		props.setProperty("", policy.getPath()); // the path property (its name is hidden)
		handler.setProperties(props);
		RtmpResponseMessage response = new RtmpResponseMessage("novhost");
		// Both request-side arguments are null, so the handler gets its answer from the path
		// property alone; true means it wrote a response.
		assertTrue(handler.handleCrossdomainRequest(null, null, new HTTPResponse(response)));
		// The body must equal the file byte for byte, trailing newline included.
		assertEquals("<cross-domain-policy/>\n", body(response));
	}

	// the server-version provider answers with the build number
	@Test
	public void serverVersionAnswersBuild() throws Exception
	{
		RtmpResponseMessage response = new RtmpResponseMessage("novhost");
		// Null vhost and request: the version answer depends on neither.
		new HTTPServerVersion().onHTTPRequest(null, null, new HTTPResponse(response));
		assertTrue(body(response).contains("2121"));
	}

	// the request debugger echoes the request's headers and parameters, HTML-escaped, under the server info.
	// HTTPRequest parses no headers or parameters (its charset names are hidden, ""), so the request is a test double.
	@Test
	public void requestDebuggerEchoesRequest() throws Exception
	{
		// The values contain <, &, ' and ", so each escape shows up in the output. "<v&1>" must
		// come back as "&lt;v&amp;1&gt;", "a'" as "a&#39;" and "b\"" as "b&quot;". One-entry maps
		// give a fixed iteration order.
		Map<String, String> headers = Map.of("x-probe", "<v&1>");
		Map<String, String[]> params = Map.of("p<1>", new String[] {"a'", "b\""});
		// A dynamic proxy answers the four lookups the debugger makes from the maps above; every
		// other method answers null.
		IHTTPRequest req = (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IHTTPRequest.class},
			(proxy, m, a) -> switch (m.getName()) {
				case "getHeaderNames" -> headers.keySet();
				case "getHeader" -> headers.get(a[0]);
				case "getParameterNames" -> params.keySet();
				case "getParameterValues" -> params.get(a[0]);
				default -> null;
			});
		RtmpResponseMessage response = new RtmpResponseMessage("novhost");
		new HTTPRequestDebugger().onHTTPRequest(null, req, new HTTPResponse(response));
		// separators and tags are hidden: build number, header name and value, parameter name and its values in order
		assertTrue(body(response), body(response).matches("(?s).*2121.*x-probe&lt;v&amp;1&gt;.*p&lt;1&gt;a&#39;b&quot;.*"));
	}
}
