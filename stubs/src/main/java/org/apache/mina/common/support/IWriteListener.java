// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

// told when a write request is queued on a session, as its bytes go out, and when it is complete
public interface IWriteListener
{
	void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize);
	void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
