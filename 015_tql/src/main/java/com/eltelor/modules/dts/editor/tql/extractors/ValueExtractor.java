/*
 * Contract shared by the extractors: a context yields objects, objects map to strings, and
 * concepts or terms can be taken directly; ValueAdapter supplies defaults for each method.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public interface ValueExtractor {
	public String[] extractValues(ConceptContext cctx);
	public String[] extractValues(TermContext tctx);
	public String[] extractValues(Object[] objs);
	public DTSConcept[] extractConcepts(ConceptContext cctx);
	public Term[] extractTerms(TermContext tctx);
	public Object[] extractObjects(ConceptContext cctx);
	public Object[] extractObjects(TermContext tctx);
}
