// Stand-in for the terminology server's client library (not available here): an Ontylog role type (domain and range kinds).
package com.eltelor.dts.client.attribute;

import com.eltelor.dts.client.common.DTSObject;

public class DTSRoleType extends DTSObject {
	private static final long serialVersionUID = 1L;

	private Kind domainKind;
	private Kind rangeKind;

	public DTSRoleType(String name, int id, String code, int namespaceId, Kind domainKind, Kind rangeKind) {
		super(name, id, code, namespaceId);
		this.domainKind = domainKind;
		this.rangeKind = rangeKind;
	}

	public Kind getDomainKind() { return domainKind; }
	public void setDomainKind(Kind domainKind) { this.domainKind = domainKind; }
	public Kind getRangeKind() { return rangeKind; }
	public void setRangeKind(Kind rangeKind) { this.rangeKind = rangeKind; }
}
