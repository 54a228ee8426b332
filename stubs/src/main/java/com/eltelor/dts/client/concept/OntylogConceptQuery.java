// Stand-in for the terminology server's client library (not available here): OntylogConceptQuery, Ontylog kinds and role types.
package com.eltelor.dts.client.concept;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;

import standin.client.RemoteQuery;

/** OntylogConceptQuery; each call is answered by the stand-in server (standin.server.OntylogConceptQueryHandler). */
public class OntylogConceptQuery extends RemoteQuery {

	public OntylogConceptQuery(DTSQuery owner) {
		super(owner);
	}

	public Kind addKind(Kind kind) throws DTSException {
		return (Kind) call("addKind", kind);
	}

	public Kind findKindByName(String name, int namespaceId) throws DTSException {
		return (Kind) call("findKindByName", name, namespaceId);
	}

	public DTSRoleType findRoleTypeByName(String name, int namespaceId) throws DTSException {
		return (DTSRoleType) call("findRoleTypeByName", name, namespaceId);
	}

	public DTSRoleType[] getAllRoleTypes() throws DTSException {
		return (DTSRoleType[]) call("getAllRoleTypes");
	}

	public Kind[] getKinds(int namespaceId) throws DTSException {
		return (Kind[]) call("getKinds", namespaceId);
	}

	public DTSRoleType[] getRoleTypes(int namespaceId) throws DTSException {
		return (DTSRoleType[]) call("getRoleTypes", namespaceId);
	}
}
