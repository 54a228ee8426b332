// Stand-in for the terminology server's client library (not available here): administration permissions a user may hold.
package com.eltelor.dtsserver.types;

public enum TAdminPermission {
	NAMESPACE_ADMIN, AUTHORITY_ADMIN, SUBSET_ADMIN
}
