// Stand-in for the terminology server's client library (not available here): the editor host's application manager holding the shared DTSQuery, connection parameters and attributes.
package com.eltelor.beans.dts.plugin;

import java.util.HashMap;
import java.util.Map;

import com.eltelor.dts.client.DTSQuery;

/** Holds the one DTSQuery shared by all modules, the connection parameters and named attributes. */
public class DTSAppManager {

	private static final DTSQuery QUERY = new DTSQuery();
	private static final Map<String, String> ATTRIBUTES = new HashMap<String, String>();

	private DTSAppManager() {
	}

	public static DTSQuery getQuery() {
		return QUERY;
	}

	public static DTSQuery getDtsQuery() {
		return QUERY;
	}

	/** Remembers the parameters of the current connection; the user also becomes "dts.user". */
	public static synchronized void setConnectionParameters(String host, int port, String instance, String user, String password) {
		ATTRIBUTES.put("dts.host", host);
		ATTRIBUTES.put("dts.port", String.valueOf(port));
		ATTRIBUTES.put("dts.instance", instance);
		ATTRIBUTES.put("dts.user", user);
		ATTRIBUTES.put("dts.password", password);
	}

	public static synchronized void setAttribute(String name, String value) {
		ATTRIBUTES.put(name, value);
	}

	/** The user of the current connection ("dts.user"), "" when none is set. */
	public static synchronized String getUser() {
		String user = ATTRIBUTES.get("dts.user");
		return user == null ? "" : user;
	}
}
