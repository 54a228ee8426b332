// Stand-in for the terminology server's client library (not available here): purpose of an association type.
package com.eltelor.dts.client.association;

public enum Purpose {
	ARBITRARY, HISTORY, MAPPING
}
