// Stand-in for the terminology server's client library (not available here): a filter for subset lookups (by namespace).
package com.eltelor.dts.common;

public class DataTypeFilter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String filterBy = "Namespace";
	private int contentId = -1;

	/** Id of the namespace the subsets must take concepts from (negative = no filter). */
	public int getContentId() { return contentId; }
	public void setNamespaceId(int namespaceId) { this.filterBy = "Namespace"; this.contentId = namespaceId; }
}
