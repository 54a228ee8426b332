// Stand-in for the terminology server's client library (not available here): says which properties a fetched version carries.
package com.eltelor.dts.client.namespace;

import com.eltelor.dts.client.common.PropertyAttributeSetDescriptor;

public class VersionAttributeSetDescriptor extends PropertyAttributeSetDescriptor {
	private static final long serialVersionUID = 1L;

	/** Every property. */
	public static final VersionAttributeSetDescriptor ALL_ATTRIBUTES = new VersionAttributeSetDescriptor("ALL_ATTRIBUTES");
	/** No properties. */
	public static final VersionAttributeSetDescriptor NO_ATTRIBUTES = new VersionAttributeSetDescriptor("NO_ATTRIBUTES");

	static {
		ALL_ATTRIBUTES.setAllPropertyTypes(true);
	}

	public VersionAttributeSetDescriptor(String name) {
		super(name);
	}

	public VersionAttributeSetDescriptor(String name, int attributesLimit) {
		super(name, attributesLimit);
	}
}
