// Stand-in for the terminology server's client library (not available here): tells that a knowledge base type object (an authority, KB type 2000) was added (1000), deleted (1001) or updated (1002).
package com.eltelor.dts.client.events;

import java.util.EventObject;

import com.eltelor.dts.client.namespace.Authority;

public class KBTypeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int AUTHORITY = 2000;
	public static final int ADDED = 1000, DELETED = 1001, UPDATED = 1002;

	private Authority oldAuthority;
	private Authority newAuthority;

	/** oldAuthority null: added; newAuthority null: deleted; both: updated. */
	public KBTypeEvent(Object source, Authority oldAuthority, Authority newAuthority) {
		super(source);
		this.oldAuthority = oldAuthority;
		this.newAuthority = newAuthority;
	}

	/** Kind of object changed: 2000 for authorities. */
	public int getKBType() { return AUTHORITY; }

	public int getEventType() {
		if (oldAuthority == null) return ADDED;
		if (newAuthority == null) return DELETED;
		return UPDATED;
	}

	public Authority getOldAuthority() { return oldAuthority; }
	public Authority getNewAuthority() { return newAuthority; }
}
