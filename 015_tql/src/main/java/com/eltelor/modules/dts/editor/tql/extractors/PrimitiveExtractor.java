/*
 * Reports whether the concept is primitive as one Boolean and renders it as Primitive or Defined.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class PrimitiveExtractor extends ValueAdapter {
  
  /**
   * Concepts that are not OntylogConcept count as primitive, so they render as Primitive.
   */
  public Object[] extractObjects(ConceptContext cctx) {
    return new Boolean[]{new Boolean(
        (cctx.getConcept() instanceof OntylogConcept ?
         ((OntylogConcept)cctx.getConcept()).getFetchedPrimitive() : true))};
  }

  public String[] extractValues(Object[] objs) {
    String[] result = new String[objs.length];
    for (int i = 0; i < objs.length; i++) {
      result[i] = (((Boolean)objs[i]).booleanValue()? "Primitive" : "Defined");
    }
    return result;
  }
}
