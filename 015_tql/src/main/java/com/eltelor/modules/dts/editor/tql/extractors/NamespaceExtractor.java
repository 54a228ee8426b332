/*
 * Resolves the context's namespace id to a Namespace through TQLUtils, returned as a one-element
 * array, and renders Namespace objects by name.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.modules.dts.editor.tql.TQLUtils;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public class NamespaceExtractor extends ValueAdapter {

   public Object[] extractObjects(ConceptContext cctx) {
      return new Namespace[] { TQLUtils.getNamespace(cctx.getNamespaceId()) };
   }

   public Object[] extractObjects(TermContext tctx) {
      return new Namespace[] { TQLUtils.getNamespace(tctx.getNamespaceId()) };
   }

   /**
    * Each element must be a Namespace, as extractObjects produces. The result keeps the input's
    * length and order.
    */
   public String[] extractValues(Object[] objs) {
      String[] result = new String[objs.length];
      for (int i = 0; i < objs.length; i++) {
         result[i] = ((Namespace)objs[i]).getName();
      }
      return result;
   }
}
