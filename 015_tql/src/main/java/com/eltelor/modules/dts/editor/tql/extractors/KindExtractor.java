/*
 * Reports the kind of an Ontylog concept as a one-element Kind array and renders kinds as their
 * names.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class KindExtractor extends ValueAdapter {

   public Object[] extractObjects(ConceptContext cctx) {

      Kind kind;
      // A fetched kind of null becomes NO_KIND. A non-Ontylog concept gives a null element, which
      // extractValues also renders as the NO_KIND name, so both cases print the same.
      if (cctx.getConcept() instanceof OntylogConcept) {
         kind = ((OntylogConcept)cctx.getConcept()).getFetchedKind();
         if (kind == null) {
            kind = Kind.NO_KIND;
         }
      }
      else {
         kind = null;
      }
      return new Kind[] { kind };
   }

   public String[] extractValues(Object[] objs) {
      String[] result = new String[objs.length];
      for (int i = 0; i < objs.length; i++) {
         result[i] = (objs[i] == null)? Kind.NO_KIND.getName()
                                      : ((Kind)objs[i]).getName();
      }
      return result;
   }
}
