/*
 * Turns another extractor's results into counts. With a field modifier it counts the qualifiers on
 * each object, so three associations carrying 2, 0 and 1 qualifiers give {"2","0","1"}. Without a
 * modifier it counts the wrapped extractor's values, so five values give {"5"}.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;

public class CountExtractor extends ValueAdapter {
	
	TQLField element;
	ValueExtractor extractor;
	
	public CountExtractor( TQLField element,ValueExtractor extract ) {
		this.element = element;
		extractor = extract;
	}
	
	public String[] extractValues(
		ConceptContext cctx
	) {
		if (element.getModifier()!=null) {
			/* return the count of qualifiers instead of association */
			QualifiedObject[] objs = (QualifiedObject[])extractor.extractObjects(cctx);
			String[] values = new String[objs.length];
			for( int i=0; i<objs.length; i++) {
				DTSQualifier[] quals = objs[i].getFetchedQualifiers();
				values[i] = Integer.toString(quals.length);
			}
			return values;
		}
		String[] values = extractor.extractValues(cctx);
		return new String[]{Integer.toString(values.length)};
	}
}
