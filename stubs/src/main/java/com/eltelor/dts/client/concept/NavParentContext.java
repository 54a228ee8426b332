// Stand-in for the terminology server's client library (not available here): a focus concept with its parents in a navigation tree.
package com.eltelor.dts.client.concept;

public class NavParentContext implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private DTSConcept focus;
	private ConceptParent[] parents;

	public NavParentContext(DTSConcept focus, ConceptParent[] parents) {
		this.focus = focus;
		this.parents = parents == null ? new ConceptParent[0] : parents;
	}

	public DTSConcept getFocus() { return focus; }
	public ConceptParent[] getParents() { return parents.clone(); }
}
