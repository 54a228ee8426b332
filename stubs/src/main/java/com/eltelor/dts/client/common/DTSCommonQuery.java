// Stand-in for the terminology server's client library (not available here): DTSCommonQuery, the user's administrative permissions.
package com.eltelor.dts.client.common;

import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dtsserver.types.TAdminPermission;

import standin.client.RemoteQuery;

/** DTSCommonQuery; each call is answered by the stand-in server (standin.server.DTSCommonQueryHandler). */
public class DTSCommonQuery extends RemoteQuery {

	public DTSCommonQuery(DTSQuery owner) {
		super(owner);
	}

	public boolean getAdminPermission(TAdminPermission permission) {
		return (Boolean) callUnchecked("getAdminPermission", permission);
	}
}
