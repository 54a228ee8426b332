/*
 * Collects the descendants of a concept into a HashSet of distinct concepts, and the Plus variant
 * adds the start concept too. Where the namespace has a linked namespace, it walks child by child
 * through the navigation query and recurses. Otherwise it takes what the class query's
 * getSubConcepts returns for the concept and does not recurse. As in the ancestor walk, the last
 * namespace is cached in instance fields that the recursion updates.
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

import java.util.HashSet;

public class OntylogDescendantExtractor extends ValueAdapter {

   private boolean isPlus;
   private int nsid;
   private Namespace extSpace;


   public OntylogDescendantExtractor(boolean plus) {
      this.isPlus = plus;
      nsid = -1;
   }

   public DTSConcept[] extractConcepts(ConceptContext cctx) {

      DTSConcept con = cctx.getConcept();
      HashSet set = new HashSet();
      getDescendants(con, set);

      if (isPlus) { set.add(con); }

      return (DTSConcept[])set.toArray(new DTSConcept[0]);
   }

   private void getDescendants(DTSConcept con, HashSet set) {

      try {
         // The namespace lookup runs only when this concept's namespace differs from the cached
         // one.
         if (con.getNamespaceId() != nsid) {
            nsid = con.getNamespaceId();

            Namespace space = NamespaceUtility.getInstance().getNamespace(nsid);
            extSpace = (space.getLinkedNamespaceId() < 0) ? null : space;
         }

         Object[] children;
         // In the linked case, recursion skips children already collected. The children themselves
         // are added after the if/else, in the loop that both branches share.
         if (extSpace != null) {
            NavChildContext cntx = DTSAppManager.getQuery().getNavQuery().getNavChildContext((OntylogConcept)con, ConceptAttributeSetDescriptor.NO_ATTRIBUTES, extSpace);
            children = cntx.getChildren();

            for (Object child : children) {
               DTSConcept kid = (DTSConcept)child;
               if (!set.contains(kid)) {
                  getDescendants(kid, set);
               }
            }
         }
         else {
            // In the unlinked case, one getSubConcepts call supplies the children, and none of
            // them are recursed into.
            children = DTSAppManager.getQuery().getClassQuery().getSubConcepts((OntylogConcept)con, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
         }

         for (Object child : children) {
            DTSConcept kid = (DTSConcept)child;
            set.add(kid);
         }
      }
      catch (Exception e) {
         // a failed lookup leaves the descendants gathered so far
      }
   }


   /**
    * The objects are the descendant concepts themselves.
    */
   public Object[] extractObjects(ConceptContext cctx) {
      return extractConcepts(cctx);
   }
}
