// Stand-in for the editor host program's beans (not available here): the event passed to DtsConnectionListener.
package com.eltelor.beans.dts.plugin.connection;

import com.eltelor.apelonserver.client.ServerConnection;

import java.util.EventObject;

/** A connection event: its source (the host) and the connection it is about. */
public class DtsConnectionEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final transient ServerConnection connection;

	public DtsConnectionEvent(Object source, ServerConnection connection) {
		super(source);
		this.connection = connection;
	}
}
