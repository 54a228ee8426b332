// Stand-in for the terminology server's client library (not available here): options of a namespace search (limit, date, descriptor of the results).
package com.eltelor.dts.client.namespace;

import java.util.Date;

public class NamespaceSearchOptions implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int limit = Integer.MAX_VALUE - 1;
	private Date snapshotDate;
	private NamespaceAttributeSetDescriptor attributeSetDescriptor;

	public int getLimit() { return limit; }
	public void setLimit(int limit) { this.limit = limit; }
	public void setSnapshotDate(Date snapshotDate) { this.snapshotDate = snapshotDate; }
	/** Properties the found items carry (null = none). */
	public NamespaceAttributeSetDescriptor getAttributeSetDescriptor() { return attributeSetDescriptor; }
	public void setAttributeSetDescriptor(NamespaceAttributeSetDescriptor d) { this.attributeSetDescriptor = d; }
}
