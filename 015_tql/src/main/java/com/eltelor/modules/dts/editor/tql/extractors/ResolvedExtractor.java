/*
 * Yields one display name for the concept: the name of its fetched preferred term when there is
 * one, and otherwise the concept's own name.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.Synonym;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class ResolvedExtractor extends ValueAdapter {
  
  public Object[] extractObjects(ConceptContext cctx) {
    Synonym syn = cctx.getConcept().getFetchedPreferredTerm();
    String name;
    if (syn == null) name = cctx.getConcept().getName();
    else name = syn.getTerm().getName();
    return new String[]{name};
  }
  
}
