// Stand-in for the terminology server's client library (not available here): status of a concept or term.
package com.eltelor.dts.client.common;

public enum ItemStatus {
	ACTIVE, INACTIVE, DELETED
}
