/*
 * Replaces each string from a wrapped extractor with its length, for concept contexts.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class LengthExtractor extends ValueAdapter {

   ValueExtractor extractor;


   public LengthExtractor(ValueExtractor extract) {
      this.extractor = extract;
   }


   public String[] extractValues(ConceptContext cctx) {
      String[] values = extractor.extractValues(cctx);

      // With no values it still yields {"0"}. Otherwise lengths overwrite the wrapped extractor's
      // own array in place, so "Heart" becomes "5".
      if (values.length == 0)
         return new String[] { "0" };

      for (int i = 0; i < values.length; i++) {
         values[i] = values[i].length() + "";
      }
      return values;
   }
}
