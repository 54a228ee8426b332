// Stand-in for the terminology server's client library (not available here): the application-server connection (host, port, instance, user, password).
package com.eltelor.dts.client;

import com.eltelor.apelonserver.client.EltelorException;
import com.eltelor.apelonserver.client.ServerConnection;

public class ServerConnectionEJB extends ServerConnection {
	public ServerConnectionEJB(String host, int port, String instance, String user, String pass) throws EltelorException {
		open(host, port, instance, user, pass);
	}

	/** Without instance: the server's own instance. Its only caller (TQLParser.main) declares no exception, so failure is unchecked. */
	public ServerConnectionEJB(String host, int port, String user, String pass) {
		try {
			open(host, port, null, user, pass);
		} catch (EltelorException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
