// Stand-in for the terminology server's client library (not available here): tells that a knowledge base type object (an authority, KB type 2000) was added, deleted or updated.
package com.eltelor.dts.client.events;

import java.util.EventObject;

import com.eltelor.dts.client.namespace.Authority;

public class KBTypeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int AUTHORITY = 2000;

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
}
