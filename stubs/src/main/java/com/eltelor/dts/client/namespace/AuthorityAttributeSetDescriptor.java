// Stand-in for the terminology server's client library (not available here): says which properties a fetched authority carries.
package com.eltelor.dts.client.namespace;

import com.eltelor.dts.client.common.PropertyAttributeSetDescriptor;

public class AuthorityAttributeSetDescriptor extends PropertyAttributeSetDescriptor {
	private static final long serialVersionUID = 1L;

	/** Every property. */
	public static final AuthorityAttributeSetDescriptor ALL_ATTRIBUTES = new AuthorityAttributeSetDescriptor("ALL_ATTRIBUTES");
	/** No properties. */
	public static final AuthorityAttributeSetDescriptor NO_ATTRIBUTES = new AuthorityAttributeSetDescriptor("NO_ATTRIBUTES");

	static {
		ALL_ATTRIBUTES.setAllPropertyTypes(true);
	}

	public AuthorityAttributeSetDescriptor(String name) {
		super(name);
	}
}
