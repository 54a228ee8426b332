// Stand-in for the terminology server's client library (not available here): permissions on one subset.
package com.eltelor.dtsserver.types;

public enum TSubsetPermission {
	SUBSET_WRITE, SUBSET_MANAGE
}
