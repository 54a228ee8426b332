// Stand-in for the terminology server's client library (not available here): which concepts a subset expression concept filter takes (the concept and all descendants, only its children, only its descendants).
package com.eltelor.dtsserver.types;

public enum SEConceptFilterModifier {
	ALL, ONLY_CHILD_OF, ONLY_DESCENDANTS_OF
}
