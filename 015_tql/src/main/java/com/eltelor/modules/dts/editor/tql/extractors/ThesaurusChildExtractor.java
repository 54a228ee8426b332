/*
 * Returns the concepts linked to a concept along a named thesaurus axis, following the association
 * in the direction the axis flag gives. The AssociationExtractor is rebuilt only when the
 * concept's namespace differs from the last one that built successfully.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

public class ThesaurusChildExtractor extends ValueAdapter {
	private int nsid;
	private String axisName;
	private QualifiedObject axisObj;
	private AssociationExtractor extractor;
	
	public ThesaurusChildExtractor(String name) {
		axisName = name;
		axisObj = null;
		nsid = -1;
		extractor = null;
	}

	public DTSConcept[] extractConcepts(ConceptContext cctx) {
		// pre-step: set attribute extractor if domain namespace has changed
		if(cctx.getConcept().getNamespaceId() != nsid) {
			try {
				int ns = cctx.getConcept().getNamespaceId();
				axisObj = TQL.getAxisObject(axisName, ns);
				extractor = new AssociationExtractor((AssociationType)axisObj.getObject(),
						axisObj.isInverse());
				// nsid is set only after the build succeeds, so a failed lookup leaves nsid
				// unchanged and is retried on the next call.
				nsid = ns;
			} catch(Exception e) {
				return new DTSConcept[0];
			}
		}
		
		return extractor.extractConcepts(cctx);
	}
	
	public Object[] extractObjects(ConceptContext cctx) {
		return extractConcepts(cctx);
	}
}
