// Stand-in for the terminology server's client library (not available here): shared base of descriptors of items that carry only properties (namespace, version, authority, subset).
package com.eltelor.dts.client.common;

import com.eltelor.dts.client.attribute.DTSPropertyType;

public abstract class PropertyAttributeSetDescriptor extends AttributeSetDescriptor {
	private static final long serialVersionUID = 1L;

	private static final String PROPERTY = "property";

	protected PropertyAttributeSetDescriptor(String name) {
		super(name);
	}

	protected PropertyAttributeSetDescriptor(String name, int attributesLimit) {
		super(name, attributesLimit);
	}

	public void setAllPropertyTypes(boolean b) { setAll(PROPERTY, b); }
	public void addPropertyType(DTSPropertyType t) { addType(PROPERTY, t); }
	public boolean wantsProperty(DTSPropertyType t) { return wants(PROPERTY, t); }
}
