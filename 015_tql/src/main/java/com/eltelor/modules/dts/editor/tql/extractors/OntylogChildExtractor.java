/*
 * Fetches the direct children of the context's concept with a single navigation query. It chooses
 * the plain or the linked-namespace form of the query by the context's namespace, which is cached
 * on the instance between calls.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.NavChildContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.modules.dts.editor.tql.NamespaceUtility;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class OntylogChildExtractor extends ValueAdapter {

   /**
    * Cached namespace id and linked namespace. -1 forces a lookup on the first call, and later
    * calls reuse both while the namespace id stays the same.
    */
   private int nsid = -1;
   private Namespace extSpace;


   public DTSConcept[] extractConcepts(ConceptContext cctx) {

      DTSConcept con = cctx.getConcept();
      // Starts as an empty array, so a failure in the lookup or the query returns no children
      // instead of throwing.
      Object[] children = new DTSConcept[0];

      try {
         // The context's namespace id is compared here, not the concept's as in the ancestor and
         // descendant walks.
         if (cctx.getNamespaceId() != nsid) {
            nsid = cctx.getNamespaceId();
            Namespace space = NamespaceUtility.getInstance().getNamespace(nsid);
            extSpace = (space.getLinkedNamespaceId() < 0) ? null : space;
         }

         NavChildContext cntx;
         if (extSpace == null) {
            cntx = DTSAppManager.getQuery().getNavQuery().getNavChildContext((OntylogConcept)con, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
         }
         else {
            cntx = DTSAppManager.getQuery().getNavQuery().getNavChildContext((OntylogConcept)con, ConceptAttributeSetDescriptor.NO_ATTRIBUTES, extSpace);
         }

         children = cntx.getChildren();
      }
      catch (Exception e) {
         // DO NOTHING.
      }

      return (DTSConcept[])children;
   }

   public Object[] extractObjects(ConceptContext cctx) {
      return extractConcepts(cctx);
   }
}
