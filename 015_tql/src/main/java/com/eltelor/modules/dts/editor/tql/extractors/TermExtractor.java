/*
 * Yields the context's own term as the single object and maps terms to their names.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public class TermExtractor extends ValueAdapter {
	public Term[] extractTerms(TermContext tctx) {
		return new Term[] { tctx.getTerm() };
	}
	
	public Object[] extractObjects(TermContext tctx) {
		return extractTerms(tctx);
	}
	
	/**
	 * Each element must be a Term, as extractObjects returns.
	 */
	public String[] extractValues(Object[] objs) {
		String[] result = new String[objs.length];
		
		for (int i = 0; i < objs.length; i++) {
            result[i] = ((Term)objs[i]).getName();
        }
		
		return result;
	}
}
