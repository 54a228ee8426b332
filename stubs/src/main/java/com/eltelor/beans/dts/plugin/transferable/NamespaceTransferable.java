// Stand-in for the editor host program's beans (not available here): drag-and-drop transferable of one Namespace.
package com.eltelor.beans.dts.plugin.transferable;

import com.eltelor.dts.client.namespace.Namespace;

/** Transfers a Namespace in DTSDataFlavor.namespaceFlavor, and its name as text. */
public class NamespaceTransferable extends DTSTransferable {
	private final Namespace namespace;

	public NamespaceTransferable(Namespace namespace) {
		super(namespace, DTSDataFlavor.namespaceFlavor);
		this.namespace = namespace;
	}

	String getText() {
		return namespace == null ? "" : namespace.getName();
	}
}
