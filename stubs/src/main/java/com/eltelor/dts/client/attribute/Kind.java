// Stand-in for the terminology server's client library (not available here): an Ontylog kind (concept category; reference kinds hold reference concepts).
package com.eltelor.dts.client.attribute;

import com.eltelor.dts.client.common.DTSObject;

public class Kind extends DTSObject {
	private static final long serialVersionUID = 1L;

	/** The kind of concepts that have none. */
	public static final Kind NO_KIND = new Kind("No Kind", 0, "", -1, false);

	private boolean reference;

	public Kind(String name, int id, String code, int namespaceId, boolean reference) {
		super(name, id, code, namespaceId);
		this.reference = reference;
	}

	public boolean isReference() { return reference; }

	@Override
	public boolean equals(Object o) {
		if (o instanceof Kind && id <= 0 && ((Kind) o).id <= 0)
			return same(name, ((Kind) o).name) && namespaceId == ((Kind) o).namespaceId;
		return super.equals(o);
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
