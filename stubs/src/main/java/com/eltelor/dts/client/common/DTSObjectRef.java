// Stand-in for the terminology server's client library (not available here): anything with an id and a name inside a content (namespace, subset, authority).
package com.eltelor.dts.client.common;

public interface DTSObjectRef extends java.io.Serializable {
	int getId();
	String getName();
	/** Id of the namespace (or subset/authority) the object belongs to. */
	int getContentId();
}
