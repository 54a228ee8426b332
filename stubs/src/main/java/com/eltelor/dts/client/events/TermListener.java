// Stand-in for the terminology server's client library (not available here): receives TermEvents.
package com.eltelor.dts.client.events;

public interface TermListener extends java.util.EventListener {
	void termActionOccurred(TermEvent event);
}
