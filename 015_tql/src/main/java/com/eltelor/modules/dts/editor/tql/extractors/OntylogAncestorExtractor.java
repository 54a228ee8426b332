/*
 * Collects every ancestor of a concept by asking the navigation query for parents and recursing on
 * them. The Plus variant also adds the starting concept. The nsid and extSpace fields cache the
 * namespace looked up last, so the linked-namespace lookup repeats only when the namespace
 * changes. This state lives on the instance, so it is shared across calls and changed during the
 * recursion.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptParent;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.NavParentContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.modules.dts.editor.tql.NamespaceUtility;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

import java.util.HashSet;

public class OntylogAncestorExtractor extends ValueAdapter {

   private boolean isPlus;
   /**
    * -1 forces a namespace lookup for the first concept.
    */
   private int nsid;
   private Namespace extSpace;


   public OntylogAncestorExtractor(boolean plus) {
      this.isPlus = plus;
      nsid = -1;
   }

   public DTSConcept[] extractConcepts(ConceptContext cctx) {

      DTSConcept con = cctx.getConcept();
      HashSet set = new HashSet();
      getAncestors(con, set);

      // Plus adds the start concept after the walk. The HashSet drops concepts reached by more
      // than one path, so the result order follows the set, not the hierarchy.
      if (isPlus) { set.add(con); }

      return (DTSConcept[])set.toArray(new DTSConcept[0]);
   }

   private void getAncestors(DTSConcept con, HashSet set) {

      try {
         // The check uses the concept's own namespace, so parents in another namespace refresh the
         // cache. A namespace with a negative linked id is queried plainly; otherwise the
         // namespace itself is passed to the parent query.
         if (con.getNamespaceId() != nsid) {
            nsid = con.getNamespaceId();
            Namespace space = NamespaceUtility.getInstance().getNamespace(nsid);
            extSpace = (space.getLinkedNamespaceId() < 0) ? null : space;
         }

         NavParentContext cntx;
         if (extSpace == null) {
            cntx = DTSAppManager.getQuery().getNavQuery().getNavParentContext((OntylogConcept)con, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
         }
         else {
            cntx = DTSAppManager.getQuery().getNavQuery().getNavParentContext((OntylogConcept)con, ConceptAttributeSetDescriptor.NO_ATTRIBUTES, extSpace);
         }

         ConceptParent[] parents = cntx.getParents();
         for (Object parentObj : parents) {
            DTSConcept parent = (DTSConcept)parentObj;
            // Recursion skips parents already in the set. Parents are added only in the second
            // loop, after all of them have been walked.
            if (!set.contains(parent)) {
               getAncestors(parent, set);
            }
         }
         for (Object parentObj : parents) {
            DTSConcept parent = (DTSConcept)parentObj;
            set.add(parent);
         }
      }
      catch (Exception e) {
         // a failed lookup leaves the ancestors gathered so far
      }
   }


   /**
    * The objects are the ancestor concepts themselves.
    */
   public Object[] extractObjects(ConceptContext cctx) {
      return extractConcepts(cctx);
   }
}
