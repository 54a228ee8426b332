// Stand-in for the terminology server's client library (not available here): a focus concept with its children in a navigation tree.
package com.eltelor.dts.client.concept;

public class NavChildContext implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private DTSConcept focus;
	private ConceptChild[] children;

	public NavChildContext(DTSConcept focus, ConceptChild[] children) {
		this.focus = focus;
		this.children = children == null ? new ConceptChild[0] : children;
	}

	public ConceptChild[] getChildren() { return children.clone(); }
}
