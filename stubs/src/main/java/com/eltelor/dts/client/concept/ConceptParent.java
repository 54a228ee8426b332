// Stand-in for the terminology server's client library (not available here): a concept seen as a parent in a navigation tree, with whether it has parents itself.
package com.eltelor.dts.client.concept;

public class ConceptParent extends OntylogConcept {
	private static final long serialVersionUID = 1L;

	private boolean hasParents;

	public ConceptParent(DTSConcept concept, boolean hasParents) {
		super(concept);
		this.hasParents = hasParents;
	}
}
