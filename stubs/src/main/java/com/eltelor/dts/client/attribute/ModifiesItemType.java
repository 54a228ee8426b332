// Stand-in for the terminology server's client library (not available here): kind of item a property type attaches to.
package com.eltelor.dts.client.attribute;

public enum ModifiesItemType {
	CONCEPT, TERM, NAMESPACE, VERSION, SUBSET, SUBSET_VERSION, AUTHORITY
}
