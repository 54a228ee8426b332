// Stand-in for the terminology server's client library (not available here): a subset expression filter excluding a concept and, by modifier, its children or descendants.
package com.eltelor.dtsserver.types;

public class SEConceptExcludeFilter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private SEConcept concept;
	private int namespaceId;
	private String namespaceName;
	private SEConceptFilterModifier modifier = SEConceptFilterModifier.ALL;

	public SEConcept getConcept() { return concept; }
	public void setConcept(SEConcept concept) { this.concept = concept; }
	public int getNamespaceId() { return namespaceId; }
	public void setNamespaceId(int namespaceId) { this.namespaceId = namespaceId; }
	public String getNamespaceName() { return namespaceName; }
	public void setNamespaceName(String namespaceName) { this.namespaceName = namespaceName; }
	public SEConceptFilterModifier getModifier() { return modifier; }
	public void setModifier(SEConceptFilterModifier modifier) { this.modifier = modifier; }
}
