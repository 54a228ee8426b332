// Stand-in for the terminology server's client library (not available here): a connection to the stand-in server
// (standin.server.StandinServer) over one TCP socket, Java serialization, one request/response at a time.
package com.eltelor.apelonserver.client;

import com.eltelor.dts.client.DTSException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Wire protocol (shared with standin.server.StandinServer):
 * request  = Object[]{String query, String method, Object[] args}; the first request is the login
 *            Object[]{LOGIN, null, Object[]{instance, user, password}};
 * response = Object[]{Boolean ok, Object value}: the result, or (ok false) the Throwable/message of the failure.
 *
 * Credentials: the kinds that carry no instance, user or password (ServerConnectionSocket(host,port), the 4-argument
 * ServerConnectionEJB without instance) send null for what they lack; the server takes a null instance as its own
 * instance and a null user/password pair as its configured default user (a plain socket is a trusted local link, as
 * TemplateFileIO and XDTSConnectionDialog use it), while any value given is checked and a wrong one refused.
 */
public abstract class ServerConnection {
	public static final String LOGIN = "#login";
	public static final String CLOSE = "#close";
	private static final int CONNECT_TIMEOUT_MS = 10000;

	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private String host;
	private int port;
	private String instance;
	private String user;

	protected ServerConnection() {
	}

	/** Opens the socket to host:port and logs in; throws on an unreachable port or refused credentials. */
	protected void open(String host, int port, String instance, String user, String pass) throws EltelorException {
		this.host = host;
		this.port = port;
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			s.setSoTimeout(CONNECT_TIMEOUT_MS);
			ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
			o.flush();
			ObjectInputStream i = new ObjectInputStream(s.getInputStream());
			o.writeObject(new Object[] { LOGIN, null, new Object[] { instance, user, pass } });
			o.flush();
			Object[] resp = (Object[]) i.readObject();
			if (!Boolean.TRUE.equals(resp[0])) {
				closeQuietly(s);
				Object v = resp[1];
				throw new EltelorException(v instanceof Throwable ? ((Throwable) v).getMessage() : String.valueOf(v));
			}
			s.setSoTimeout(0);
			Object[] who = (Object[]) resp[1];
			this.instance = (String) who[0];
			this.user = (String) who[1];
			this.socket = s;
			this.out = o;
			this.in = i;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			closeQuietly(s);
			throw new EltelorException("Unable to connect to " + host + ":" + port + ": " + e, e);
		}
	}

	/** Sends one query call to the server and returns its result; the server's DTSException is rethrown here. */
	public synchronized Object call(String query, String method, Object[] args) throws DTSException {
		if (socket == null) {
			throw new DTSException("Connection is closed.");
		}
		Object[] resp;
		try {
			out.writeObject(new Object[] { query, method, args });
			out.flush();
			out.reset();
			resp = (Object[]) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			close();
			throw new DTSException("Connection to server lost: " + e);
		}
		if (Boolean.TRUE.equals(resp[0])) {
			return resp[1];
		}
		if (resp[1] instanceof DTSException) {
			throw (DTSException) resp[1];
		}
		throw new DTSException(resp[1] instanceof Throwable ? ((Throwable) resp[1]).getMessage() : String.valueOf(resp[1]));
	}

	public synchronized void close() {
		if (socket != null) {
			try {
				out.writeObject(new Object[] { CLOSE, null, null });
				out.flush();
			} catch (IOException e) {
				// the server is gone already
			}
			closeQuietly(socket);
			socket = null;
		}
	}

	public synchronized boolean isOpen() {
		return socket != null && !socket.isClosed();
	}

	/** The instance and user the server logged this connection in as. */
	public String getInstance() {
		return instance;
	}

	public String getUser() {
		return user;
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
