// Stand-in for the terminology server's client library (not available here): a synonym: a concept linked to a term by a synonym type, possibly the preferred one.
package com.eltelor.dts.client.association;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;

public class Synonym extends QualifiedAssociation {
	private static final long serialVersionUID = 1L;

	private DTSConcept concept;
	private Term term;
	private boolean preferred;

	public Synonym(DTSConcept concept, AssociationType associationType, Term term, boolean preferred) {
		super(associationType);
		this.concept = concept;
		this.term = term;
		this.preferred = preferred;
	}

	public DTSConcept getConcept() { return concept; }
	public void setConcept(DTSConcept concept) { this.concept = concept; }
	public Term getTerm() { return term; }
	public boolean isPreferred() { return preferred; }
	public void setPreferred(boolean preferred) { this.preferred = preferred; }

	@Override
	public DTSObject getFromItem() { return concept; }
	@Override
	public DTSObject getToItem() { return term; }

	@Override
	public String toString() { return term == null ? null : term.getName(); }
}
