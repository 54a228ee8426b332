// Stand-in for the terminology server's client library (not available here): an association from one concept to another.
package com.eltelor.dts.client.association;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;

public class ConceptAssociation extends QualifiedAssociation {
	private static final long serialVersionUID = 1L;

	private DTSConcept fromConcept;
	private DTSConcept toConcept;

	public ConceptAssociation(DTSConcept fromConcept, AssociationType associationType, DTSConcept toConcept) {
		super(associationType);
		this.fromConcept = fromConcept;
		this.toConcept = toConcept;
	}

	public DTSConcept getFromConcept() { return fromConcept; }
	public void setFromConcept(DTSConcept fromConcept) { this.fromConcept = fromConcept; }
	public DTSConcept getToConcept() { return toConcept; }
	public void setToConcept(DTSConcept toConcept) { this.toConcept = toConcept; }

	@Override
	public DTSObject getFromItem() { return fromConcept; }
	@Override
	public DTSObject getToItem() { return toConcept; }
}
