/*
 * Yields the status of the context's concept or term as a single ItemStatus and renders each
 * status with toString.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public class StatusExtractor extends ValueAdapter {
  
  public Object[] extractObjects(ConceptContext cctx) {
    return new ItemStatus[]{cctx.getConcept().getStatus()}; 
  }
    
  public Object[] extractObjects(TermContext tctx) {
    return new ItemStatus[]{tctx.getTerm().getStatus()}; 
  }

  /**
   * Expects ItemStatus objects; the same rendering applies whether they came from a concept or a
   * term context.
   */
  public String[] extractValues(Object[] objs) {
    String[] result = new String[objs.length];
    for (int i = 0; i < objs.length; i++) {
      result[i] = ((ItemStatus)objs[i]).toString();
    }
    return result;
  }
}
