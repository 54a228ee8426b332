// Stand-in for the terminology server's client library (not available here): receives SubsetEvents.
package com.eltelor.dts.client.events;

public interface SubsetListener extends java.util.EventListener {
	void subsetActionOccurred(SubsetEvent event);
}
