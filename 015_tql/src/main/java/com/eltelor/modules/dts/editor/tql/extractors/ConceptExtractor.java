/*
 * Yields the context's concept itself as the only result and renders concepts as their names.
 * extractObjects goes through extractConcepts, so both give the same one-element array.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class ConceptExtractor extends ValueAdapter {

		public ConceptExtractor() {}
	
		public DTSConcept[] extractConcepts(
			ConceptContext cctx
		) {
			return new DTSConcept[]{cctx.getConcept()};
		}
		public Object[] extractObjects(
			ConceptContext cctx
		) {
			return extractConcepts(cctx);
		}
        public String[] extractValues( Object[] objs ) {
            String[] result = new String[objs.length];
            for( int i=0; i<objs.length; i++ )
                result[i] = ((DTSConcept)objs[i]).getName();
            return result;
        }
}
