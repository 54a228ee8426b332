// Stand-in for the terminology server's client library (not available here): options of a concept search (limit, namespace, status, date, descriptor of the results).
package com.eltelor.dts.client.concept;

import java.util.Date;

import com.eltelor.dts.client.common.ItemStatus;

public class DTSSearchOptions implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int limit = Integer.MAX_VALUE - 1;
	private int contentId = -1;
	private ConceptAttributeSetDescriptor attributeSetDescriptor;
	private boolean subsetSearch;
	private ItemStatus status;
	private Date snapshotDate;
	private int firstResult;

	public DTSSearchOptions() {
	}

	public DTSSearchOptions(int limit, int contentId) {
		this.limit = limit;
		this.contentId = contentId;
	}

	public DTSSearchOptions(int limit, int contentId, ConceptAttributeSetDescriptor attributeSetDescriptor) {
		this(limit, contentId);
		this.attributeSetDescriptor = attributeSetDescriptor;
	}

	/** Most results returned. */
	public int getLimit() { return limit; }
	public void setLimit(int limit) { this.limit = limit; }
	/** Namespace (or subset, with setSubsetSearch(true)) searched; negative = every namespace. */
	public int getContentId() { return contentId; }
	public void setContentId(int contentId) { this.contentId = contentId; }
	public void setNamespaceId(int namespaceId) { this.contentId = namespaceId; subsetSearch = false; }
	/** Whether getContentId() names a subset. */
	public boolean isSubsetSearch() { return subsetSearch; }
	public void setSubsetSearch(boolean subsetSearch) { this.subsetSearch = subsetSearch; }
	/** Attributes the found concepts carry (null = none). */
	public ConceptAttributeSetDescriptor getAttributeSetDescriptor() { return attributeSetDescriptor; }
	public void setAttributeSetDescriptor(ConceptAttributeSetDescriptor d) { this.attributeSetDescriptor = d; }
	/** Status the found concepts have (null = any status). */
	public ItemStatus getStatus() { return status; }
	public void setStatus(ItemStatus status) { this.status = status; }
	public Date getSnapshotDate() { return snapshotDate; }
	public void setSnapshotDate(Date snapshotDate) { this.snapshotDate = snapshotDate; }
	/** Index of the first result returned (for paging). */
	public int getFirstResult() { return firstResult; }
	public void setFirstResult(int firstResult) { this.firstResult = firstResult; }
}
