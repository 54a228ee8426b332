// Stand-in for the terminology server's client library (not available here): common base of properties and roles: an attribute has a type and a value.
package com.eltelor.dts.client.attribute;

import com.eltelor.dts.client.common.DTSObject;

public abstract class DTSAttribute extends QualifiedObject {
	private static final long serialVersionUID = 1L;

	/** The attribute's type object. */
	public abstract DTSObject getAttributeType();

	/** The attribute's value as text. */
	public abstract String getValue();

	/** Name of the attribute's type. */
	public String getName() {
		DTSObject t = getAttributeType();
		return t == null ? null : t.getName();
	}

	@Override
	public String toString() {
		return getName() + ": " + getValue();
	}
}
