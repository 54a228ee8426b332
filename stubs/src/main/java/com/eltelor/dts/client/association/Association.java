// Stand-in for the terminology server's client library (not available here): base of associations: a typed link that may carry qualifiers.
package com.eltelor.dts.client.association;

import com.eltelor.dts.client.attribute.QualifiedObject;

public abstract class Association extends QualifiedObject {
	private static final long serialVersionUID = 1L;

	private AssociationType associationType;

	protected Association(AssociationType associationType) {
		this.associationType = associationType;
	}

	public AssociationType getAssociationType() { return associationType; }
}
