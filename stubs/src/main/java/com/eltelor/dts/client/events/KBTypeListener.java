// Stand-in for the terminology server's client library (not available here): receives KBTypeEvents.
package com.eltelor.dts.client.events;

public interface KBTypeListener extends java.util.EventListener {
	void kbtypeActionOccurred(KBTypeEvent event);
}
