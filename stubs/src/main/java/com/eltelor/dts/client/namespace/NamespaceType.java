// Stand-in for the terminology server's client library (not available here): kind of namespace.
package com.eltelor.dts.client.namespace;

public enum NamespaceType {
	THESAURUS, ONTYLOG, ONTYLOG_EXTENSION, CONNECTION
}
