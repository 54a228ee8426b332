// Stand-in for the terminology server's client library (not available here): the exception a connection throws when it cannot connect or log in.
package com.eltelor.apelonserver.client;

public class EltelorException extends Exception {
	private static final long serialVersionUID = 1L;

	public EltelorException(String message) {
		super(message);
	}

	public EltelorException(String message, Throwable cause) {
		super(message, cause);
	}
}
