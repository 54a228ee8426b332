/*
 * Yields the id of the concept or term as a one-element string array; concatenation turns id 42
 * into "42".
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public class IdExtractor extends ValueAdapter {

   public Object[] extractObjects(ConceptContext cctx) {
      return new String[] { cctx.getConcept().getId() + "" };
   }

   public Object[] extractObjects(TermContext tctx) {
      return new String[] { tctx.getTerm().getId() + "" };
   }
}
