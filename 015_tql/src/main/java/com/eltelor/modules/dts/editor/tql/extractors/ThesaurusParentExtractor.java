/*
 * Returns a concept's parents along a named thesaurus axis by following the axis association
 * opposite to its inverse flag. When isPlus is set, the concept itself is appended after the
 * parents. The association extractor is cached per namespace and rebuilt when the concept's
 * namespace changes.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

public class ThesaurusParentExtractor extends ValueAdapter {
	private boolean isPlus;
	private int nsid;
	private String axisName;
	private QualifiedObject axisObj;
	private AssociationExtractor extractor;

	public ThesaurusParentExtractor(String name, boolean isPlus) {
		this.isPlus = isPlus;
		axisName = name;
		axisObj = null;
		nsid = -1;
		extractor = null;
	}

	public DTSConcept[] extractConcepts(ConceptContext cctx) {
		// pre-step: set attribute extractor if domain namespace has changed
		if(cctx.getConcept().getNamespaceId() != nsid) {
			try {
				nsid = cctx.getConcept().getNamespaceId();
				axisObj = TQL.getAxisObject(axisName, nsid);
				extractor = new AssociationExtractor((AssociationType)axisObj.getObject(),
						!axisObj.isInverse());
			} catch(Exception e) {
				// nsid was set before the lookup, so it goes back to -1 to force a rebuild next
				// call instead of reusing an extractor built for another namespace.
				nsid = -1;
				return new DTSConcept[0];
			}
		}
		DTSConcept[] parents = extractor.extractConcepts(cctx);
		if(!isPlus)
			return parents;
		// Example: two parents give a three-slot array, with the parents at 0 and 1 and the
		// concept at 2.
		DTSConcept[] cons = new DTSConcept[parents.length + 1];
		for(int i = 0; i < parents.length; i++)
			cons[i] = parents[i];
		cons[parents.length] = cctx.getConcept();
		return cons;
	}
	
	public Object[] extractObjects(ConceptContext cctx) {
		return extractConcepts(cctx);
	}
}
