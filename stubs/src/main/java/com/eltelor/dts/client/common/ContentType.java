// Stand-in for the terminology server's client library (not available here): kind of content a version or type belongs to.
package com.eltelor.dts.client.common;

public enum ContentType {
	NAMESPACE(1), SUBSET(2), AUTHORITY(4);

	private final int value;

	ContentType(int value) {
		this.value = value;
	}

	/** The int code DTSObject.getContentType() returns for this kind. */
	public int getValue() {
		return value;
	}
}
