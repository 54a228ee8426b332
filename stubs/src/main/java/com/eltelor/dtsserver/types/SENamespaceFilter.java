// Stand-in for the terminology server's client library (not available here): the part of a subset expression that takes concepts from one namespace at a snapshot date.
package com.eltelor.dtsserver.types;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SENamespaceFilter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int namespaceId;
	private String namespaceName;
	private Calendar snapshotDate;
	private List<SEConcept> concepts = new ArrayList<SEConcept>();
	private List<SEConceptFilter> conceptFilters = new ArrayList<SEConceptFilter>();
	private SEExcludeFilter excludeFilter;

	public int getNamespaceId() { return namespaceId; }
	public void setNamespaceId(int namespaceId) { this.namespaceId = namespaceId; }
	public String getNamespaceName() { return namespaceName; }
	public void setNamespaceName(String namespaceName) { this.namespaceName = namespaceName; }
	public Calendar getSnapshotDate() { return snapshotDate; }
	public void setSnapshotDate(Calendar snapshotDate) { this.snapshotDate = snapshotDate; }
	/** The live list of concepts taken as they are. */
	public List<SEConcept> getConcepts() { return concepts; }
	/** The live list of concept filters. */
	public List<SEConceptFilter> getConceptFilters() { return conceptFilters; }
	public SEExcludeFilter getExcludeFilter() { return excludeFilter; }
	public void setExcludeFilter(SEExcludeFilter excludeFilter) { this.excludeFilter = excludeFilter; }
}
