// Stand-in for the outside Verimatrix key server that ModuleDRMVerimatrix (VerimatrixUtils) calls.
// POST (key file create) and DELETE (key file delete): 200. GET without a query: a ping, 200. GET with a query (the
// resource id, DRM profile and key position asked for): the 16-byte AES key, a digest of the query, and a Location
// header with the URL base players fetch keys from.
package stubs.drm;

import com.sun.net.httpserver.HttpExchange;

public class VerimatrixKeyServerStub extends KeyServerStub
{
	protected void answer(HttpExchange exchange) throws Exception
	{
		String method = exchange.getRequestMethod();
		String query = exchange.getRequestURI().getRawQuery();
		if (!method.equalsIgnoreCase("GET") || query == null || query.length() == 0)
		{
			// Creates and deletes store or remove nothing here, unlike the real Verimatrix server,
			// so later key requests give the same digest either way.
			reply(exchange, 200, new byte[0], null);
			return;
		}
		exchange.getResponseHeaders().set("Location", getBaseUrl() + "/key");
		reply(exchange, 200, digest("key", query), "application/octet-stream");
	}
}
