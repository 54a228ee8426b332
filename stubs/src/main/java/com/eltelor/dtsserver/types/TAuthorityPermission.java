// Stand-in for the terminology server's client library (not available here): permissions on one authority.
package com.eltelor.dtsserver.types;

public enum TAuthorityPermission {
	AUTHORITY_MANAGE
}
