// Stand-in for the terminology server's client library (not available here): a plain socket connection (no login data; see ServerConnection).
package com.eltelor.apelonserver.client;

public class ServerConnectionSocket extends ServerConnection {
	public ServerConnectionSocket(String host, int port) throws EltelorException {
		open(host, port, null, null, null);
	}
}
