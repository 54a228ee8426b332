// Stand-in for the terminology server's client library (not available here): a socket connection with user and password.
package com.eltelor.apelonserver.client;

public class ServerConnectionSecureSocket extends ServerConnection {
	public ServerConnectionSecureSocket(String host, int port, String user, String pass) throws EltelorException {
		open(host, port, null, user, pass);
	}
}
