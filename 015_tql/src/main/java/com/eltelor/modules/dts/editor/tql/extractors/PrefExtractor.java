/*
 * Yields the concept's fetched preferred term as a single Term, or nothing when no preferred
 * synonym was fetched, and renders each term by its name.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class PrefExtractor extends ValueAdapter {
  
  public Object[] extractObjects(ConceptContext cctx) {
    Synonym syn = cctx.getConcept().getFetchedPreferredTerm();
    if (syn == null) return new Object[0];
    return new Term[]{syn.getTerm()};
  }

  /**
   * Expects the Term objects that extractObjects produces; any other type fails the cast.
   */
  public String[] extractValues(Object[] objs) {
    String[] result = new String[objs.length];
    for (int i = 0; i < objs.length; i++) {
      result[i] = ((Term)objs[i]).getName();
    }
    return result;
  }
}
