/*
 * Yields the defining concepts of the context's concept and renders them by name. A concept that
 * is not an OntylogConcept gives an empty array without consulting the context; extractObjects
 * returns the same result as extractConcepts.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class DefConExtractor extends ValueAdapter {

		public DefConExtractor() {}
	
		public DTSConcept[] extractConcepts(
			ConceptContext cctx
		) {
            if( !(cctx.getConcept() instanceof OntylogConcept) )
                return new DTSConcept[0];
			return cctx.getDefiningConcepts();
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
