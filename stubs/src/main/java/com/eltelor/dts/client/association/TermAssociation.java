// Stand-in for the terminology server's client library (not available here): an association from one term to another.
package com.eltelor.dts.client.association;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.term.Term;

public class TermAssociation extends QualifiedAssociation {
	private static final long serialVersionUID = 1L;

	private Term fromTerm;
	private Term toTerm;

	public TermAssociation(Term fromTerm, AssociationType associationType, Term toTerm) {
		super(associationType);
		this.fromTerm = fromTerm;
		this.toTerm = toTerm;
	}

	public Term getFromTerm() { return fromTerm; }
	public void setFromTerm(Term fromTerm) { this.fromTerm = fromTerm; }
	public Term getToTerm() { return toTerm; }
	public void setToTerm(Term toTerm) { this.toTerm = toTerm; }

	@Override
	public DTSObject getFromItem() { return fromTerm; }
	@Override
	public DTSObject getToItem() { return toTerm; }
}
