/*
 * Yields one fixed string for any concept or term context, ignoring the context; the inherited
 * extractValues returns it through toString.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public class VariableExtractor extends ValueAdapter {
	String value;

	public VariableExtractor(String val) {
		value = val;
	}

	public Object[] extractObjects(ConceptContext cctx) {
		return new String[] { value };
	}

	public Object[] extractObjects(TermContext tctx) {
		return new String[] { value };
	}
}
