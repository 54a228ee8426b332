/*
 * Yields the name of the concept or term as a one-element string array, in both concept and term
 * contexts.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public class NameExtractor extends ValueAdapter {

   public Object[] extractObjects(ConceptContext cctx) {
      return new String[] { cctx.getConcept().getName() };
   }

   public Object[] extractObjects(TermContext tctx) {
      return new String[] { tctx.getTerm().getName() };
   }
}
