// Stand-in for the terminology server's client library (not available here): the checked exception of the client API.
package com.eltelor.dts.client;

/** Checked exception thrown by query calls (server errors, missing connection, unknown items). */
public class DTSException extends Exception {

	private static final long serialVersionUID = 1L;

	public DTSException(String message) {
		super(message);
	}
}
