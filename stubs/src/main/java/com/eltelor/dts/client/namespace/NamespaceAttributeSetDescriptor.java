// Stand-in for the terminology server's client library (not available here): says which properties a fetched namespace carries.
package com.eltelor.dts.client.namespace;

import com.eltelor.dts.client.common.PropertyAttributeSetDescriptor;

public class NamespaceAttributeSetDescriptor extends PropertyAttributeSetDescriptor {
	private static final long serialVersionUID = 1L;

	/** Every property. */
	public static final NamespaceAttributeSetDescriptor ALL_ATTRIBUTES = new NamespaceAttributeSetDescriptor("ALL_ATTRIBUTES");
	/** No properties. */
	public static final NamespaceAttributeSetDescriptor NO_ATTRIBUTES = new NamespaceAttributeSetDescriptor("NO_ATTRIBUTES");

	static {
		ALL_ATTRIBUTES.setAllPropertyTypes(true);
	}

	public NamespaceAttributeSetDescriptor(String name) {
		super(name);
	}

	public NamespaceAttributeSetDescriptor(String name, int attributesLimit) {
		super(name, attributesLimit);
	}
}
