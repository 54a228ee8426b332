// Stand-in for the terminology server's client library (not available here): a "database" connection; the database name is the server instance.
package com.eltelor.apelonserver.client;

public class ServerConnectionJDBC extends ServerConnection {
	public ServerConnectionJDBC(String user, String pass, String host, int port, String dbName) throws EltelorException {
		open(host, port, dbName, user, pass);
	}
}
