// Stand-in for the terminology server's client library (not available here): permissions on one namespace.
package com.eltelor.dtsserver.types;

public enum TNamespacePermission {
	NAMESPACE_WRITE, NAMESPACE_MANAGE
}
