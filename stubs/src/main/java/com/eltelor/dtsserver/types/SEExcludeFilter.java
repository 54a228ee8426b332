// Stand-in for the terminology server's client library (not available here): the concepts and concept filters a subset expression excludes within one namespace.
package com.eltelor.dtsserver.types;

import java.util.ArrayList;
import java.util.List;

public class SEExcludeFilter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int namespaceId;
	private String namespaceName;
	private List<SEConcept> concepts = new ArrayList<SEConcept>();
	private List<SEConceptExcludeFilter> conceptFilters = new ArrayList<SEConceptExcludeFilter>();

	public int getNamespaceId() { return namespaceId; }
	public void setNamespaceId(int namespaceId) { this.namespaceId = namespaceId; }
	public String getNamespaceName() { return namespaceName; }
	public void setNamespaceName(String namespaceName) { this.namespaceName = namespaceName; }
	/** The live list of excluded concepts. */
	public List<SEConcept> getConcepts() { return concepts; }
	/** The live list of exclude filters. */
	public List<SEConceptExcludeFilter> getConceptFilters() { return conceptFilters; }
}
