// Stand-in for the terminology server's client library (not available here): a concept seen as a child in a navigation tree, with whether it has children itself.
package com.eltelor.dts.client.concept;

public class ConceptChild extends OntylogConcept {
	private static final long serialVersionUID = 1L;

	private boolean hasChildren;

	public ConceptChild(DTSConcept concept, boolean hasChildren) {
		super(concept);
		this.hasChildren = hasChildren;
	}

	public boolean getHasChildren() { return hasChildren; }
}
