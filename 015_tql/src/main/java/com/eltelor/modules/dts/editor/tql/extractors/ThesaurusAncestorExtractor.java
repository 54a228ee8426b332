/*
 * Collects every ancestor of a concept along a named thesaurus axis by asking a
 * ThesaurusParentExtractor for parents again and again, and can include the concept itself. The
 * axis is resolved per concept namespace through TQL.getAxisObject. A copy of the base attribute
 * descriptor gets the axis association type added, in the same direction the parent extractor
 * follows, and concepts are fetched again with that descriptor.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

import java.util.HashSet;

public class ThesaurusAncestorExtractor extends ValueAdapter {
	private int nsid;
	private String axisName;
	private QualifiedObject axisObj;
	private ThesaurusParentExtractor extractor;
	private boolean isPlus;
	/**
	 * basecasd is the caller's descriptor and is never modified. casd is the per-namespace clone
	 * with the axis type added; it is null until built or after a failed build.
	 */
	private ConceptAttributeSetDescriptor basecasd, casd;
	
	public ThesaurusAncestorExtractor(String name, ConceptAttributeSetDescriptor asd, boolean plus) {
		axisName = name;
		axisObj = null;
		basecasd = asd;
		isPlus = plus;
		// The inner parent extractor never adds the concept itself; isPlus here decides that once
		// for the whole set.
		extractor = new ThesaurusParentExtractor(axisName, false);
	}

	public DTSConcept[] extractConcepts(ConceptContext cctx) {
		// pre-step: set attribute extractor if domain namespace has changed
		if(casd == null || cctx.getConcept().getNamespaceId() != nsid) {
			try {
				nsid = cctx.getConcept().getNamespaceId();
				axisObj = TQL.getAxisObject(axisName, nsid);
				// Cloned so each namespace change starts from the base descriptor instead of
				// piling up association types.
				casd = (ConceptAttributeSetDescriptor)basecasd.clone();
				if(axisObj.isInverse())
					casd.addConceptAssociationType((AssociationType)axisObj.getObject());
				else
					casd.addInverseConceptAssociationType((AssociationType)axisObj.getObject());
			} catch(Exception e) {
				// Resetting casd forces a rebuild on the next call, even in the same namespace.
				casd = null;
				return new DTSConcept[0];
			}
		}
		HashSet<DTSConcept> set = new HashSet<DTSConcept>();
		DTSConcept con = cctx.getConcept();
		// The walk begins from the start concept fetched again with casd.
		getAncestors(fillConceptWithAttributes(con, casd), set);
		// Added after the walk; if a cycle already put the start concept in the set, the HashSet
		// keeps one copy.
		if(isPlus)
			set.add(con);
		return set.toArray(new DTSConcept[0]);
	}
	
	public Object[] extractObjects(ConceptContext cctx) {
		return extractConcepts(cctx);
	}
	
	public String[] extractValues(Object[] objs) {
		String[] result = new String[objs.length];
		for (int i = 0; i < objs.length; i++) {
            result[i] = ((DTSConcept)objs[i]).getName();
        }
		
		return result;
	}

	/**
	 * Depth first. A parent is added before its own ancestors are walked, so none is expanded
	 * twice.
	 */
	private void getAncestors(DTSConcept con, HashSet<DTSConcept> set) {
		DTSConcept[] parents = extractor.extractConcepts(new ConceptContext(con));
		// Parents are fetched again with casd, so each recursive step starts from concepts loaded
		// the same way as the first.
		parents = fillConceptsWithAttributes(parents, casd);
		for(DTSConcept parent : parents) {
			// add returns false for a concept already collected, which stops cycles and shared
			// ancestors from being walked again.
			if(set.add(parent))
				getAncestors(parent, set);
		}
	}
}
