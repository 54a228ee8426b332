// Stand-in for the terminology server's client library (not available here): says which properties (and whether the expression) a fetched subset carries.
package com.eltelor.dts.common.subset;

import com.eltelor.dts.client.common.PropertyAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.VersionAttributeSetDescriptor;

public class SubsetDescriptor extends PropertyAttributeSetDescriptor {
	private static final long serialVersionUID = 1L;

	/** Every property and the expression. */
	public static final SubsetDescriptor ALL_ATTRIBUTES = new SubsetDescriptor("ALL_ATTRIBUTES");
	/** Name, id, description and authority only. */
	public static final SubsetDescriptor NO_ATTRIBUTES = new SubsetDescriptor("NO_ATTRIBUTES");
	/** What subset lists need: the expression, no properties. */
	public static final SubsetDescriptor DEFAULT_SUBSET_DESCRIPTOR = new SubsetDescriptor("DEFAULT_SUBSET_DESCRIPTOR");

	static {
		ALL_ATTRIBUTES.setAllPropertyTypes(true);
		ALL_ATTRIBUTES.setFetchExpression(true);
		DEFAULT_SUBSET_DESCRIPTOR.setFetchExpression(true);
	}

	private boolean fetchExpression;
	private VersionAttributeSetDescriptor versionAttributeSetDescriptor;

	public SubsetDescriptor() {
		super("subset");
	}

	private SubsetDescriptor(String name) {
		super(name);
	}

	public SubsetDescriptor(String name, int attributesLimit) {
		super(name, attributesLimit);
	}

	public boolean isFetchExpression() { return fetchExpression; }
	public void setFetchExpression(boolean fetchExpression) { this.fetchExpression = fetchExpression; }
	public void setVersionAttributeSetDescriptor(VersionAttributeSetDescriptor d) { versionAttributeSetDescriptor = d; }
}
