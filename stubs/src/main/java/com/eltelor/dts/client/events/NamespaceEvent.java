// Stand-in for the terminology server's client library (not available here): tells that a namespace was added (1000), deleted (1001) or updated (1002), from the old and new namespace.
package com.eltelor.dts.client.events;

import java.util.EventObject;

import com.eltelor.dts.client.namespace.Namespace;

public class NamespaceEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int NAMESPACE_ADDED = 1000, NAMESPACE_DELETED = 1001, NAMESPACE_UPDATED = 1002;

	private Namespace oldNamespace;
	private Namespace newNamespace;

	/** oldNamespace null: added; newNamespace null: deleted; both: updated. */
	public NamespaceEvent(Object source, Namespace oldNamespace, Namespace newNamespace) {
		super(source);
		this.oldNamespace = oldNamespace;
		this.newNamespace = newNamespace;
	}

	public int getEventType() {
		if (oldNamespace == null) return NAMESPACE_ADDED;
		if (newNamespace == null) return NAMESPACE_DELETED;
		return NAMESPACE_UPDATED;
	}

	public Namespace getOldNamespace() { return oldNamespace; }
	public Namespace getNewNamespace() { return newNamespace; }
}
