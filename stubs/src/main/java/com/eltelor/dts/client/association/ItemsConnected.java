// Stand-in for the terminology server's client library (not available here): what an association type connects.
package com.eltelor.dts.client.association;

public enum ItemsConnected {
	CONCEPTS, TERMS, CONCEPT_WITH_SYNONYMOUS_TERM
}
