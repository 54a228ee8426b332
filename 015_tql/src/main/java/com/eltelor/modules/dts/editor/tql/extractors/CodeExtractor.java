/*
 * Yields the code of the context's concept or term as a one-element array, with one overload for
 * each kind of context.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public class CodeExtractor extends ValueAdapter {

		public Object[] extractObjects(
			ConceptContext cctx
		) { return new String[]{cctx.getConcept().getCode()};	}
		public Object[] extractObjects(
			TermContext tctx
		) {	return new String[]{tctx.getTerm().getCode()}; }

}
