// Stand-in for the terminology server's client library (not available here): options of a term search (limit, namespace, status, date, descriptor of the results).
package com.eltelor.dts.client.term;

import java.util.Date;

import com.eltelor.dts.client.common.ItemStatus;

public class TermSearchOptions implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int limit = Integer.MAX_VALUE - 1;
	private int namespaceId = -1;
	private TermAttributeSetDescriptor attributeSetDescriptor;
	private ItemStatus status;
	private Date snapshotDate;
	private int firstResult;

	public TermSearchOptions() {
	}

	public TermSearchOptions(int limit, int namespaceId) {
		this.limit = limit;
		this.namespaceId = namespaceId;
	}

	public TermSearchOptions(int limit, int namespaceId, TermAttributeSetDescriptor attributeSetDescriptor) {
		this(limit, namespaceId);
		this.attributeSetDescriptor = attributeSetDescriptor;
	}

	public int getLimit() { return limit; }
	public void setLimit(int limit) { this.limit = limit; }
	/** Namespace searched; negative = every namespace. */
	public int getNamespaceId() { return namespaceId; }
	public void setNamespaceId(int namespaceId) { this.namespaceId = namespaceId; }
	/** Attributes the found terms carry (null = none). */
	public TermAttributeSetDescriptor getAttributeSetDescriptor() { return attributeSetDescriptor; }
	public void setAttributeSetDescriptor(TermAttributeSetDescriptor d) { this.attributeSetDescriptor = d; }
	/** Status the found terms have (null = any status). */
	public ItemStatus getStatus() { return status; }
	public void setStatus(ItemStatus status) { this.status = status; }
	public Date getSnapshotDate() { return snapshotDate; }
	public void setSnapshotDate(Date snapshotDate) { this.snapshotDate = snapshotDate; }
	public int getFirstResult() { return firstResult; }
	public void setFirstResult(int firstResult) { this.firstResult = firstResult; }
}
