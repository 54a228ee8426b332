// Stand-in for the terminology server's client library (not available here): size class of property values (indexable short values or big text).
package com.eltelor.dts.client.attribute;

public enum PropertyValueSize {
	INDEXABLE, BIG
}
