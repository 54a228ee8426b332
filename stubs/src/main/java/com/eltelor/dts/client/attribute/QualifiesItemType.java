// Stand-in for the terminology server's client library (not available here): kind of attribute a qualifier type qualifies.
package com.eltelor.dts.client.attribute;

public enum QualifiesItemType {
	CONCEPT_PROPERTY, TERM_PROPERTY, CONCEPT_ASSOCIATION, TERM_ASSOCIATION, NAMESPACE_PROPERTY, VERSION_PROPERTY, SUBSET_PROPERTY, SUBSET_VERSION_PROPERTY, AUTHORITY_PROPERTY
}
