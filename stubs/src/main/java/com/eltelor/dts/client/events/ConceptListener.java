// Stand-in for the terminology server's client library (not available here): receives ConceptEvents.
package com.eltelor.dts.client.events;

public interface ConceptListener extends java.util.EventListener {
	void conceptActionOccurred(ConceptEvent event);
}
