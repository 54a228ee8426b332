// Stand-in for the terminology server's client library (not available here): receives NamespaceEvents.
package com.eltelor.dts.client.events;

public interface NamespaceListener extends java.util.EventListener {
	void namespaceActionOccurred(NamespaceEvent event);
}
