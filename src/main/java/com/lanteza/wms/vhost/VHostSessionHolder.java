/*
 * Plain holder tying one network session to its vhost, client, protocol number and idle callback;
 * every field is public and null or 0 until set.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

// a vhost's view of one open session and its idle checker
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
