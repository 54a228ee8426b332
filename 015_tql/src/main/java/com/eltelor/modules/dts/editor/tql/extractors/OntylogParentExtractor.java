/*
 * Returns the direct parents of the context's concept, optionally followed by the concept itself,
 * by asking the navigation query service for a parent context. The namespace id of the last call
 * is remembered, so the namespace lookup runs only when that id changes. If the namespace has a
 * linked namespace (its linked id is zero or more), navigation goes through it as the extension
 * space. Any exception during lookup or navigation gives an empty array.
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

public class OntylogParentExtractor extends ValueAdapter {
  /**
   * When true, the result is the parents with the concept itself appended last.
   */
  private boolean isPlus;
  /**
   * Starts at -1 so that the first call looks up the namespace.
   */
  private int nsid;
  /**
   * Null when the current namespace has no linked namespace; otherwise that namespace, which is
   * passed to navigation.
   */
  private Namespace extSpace;
  
  public OntylogParentExtractor(boolean plus) {
    isPlus = plus;
    nsid = -1;
  }
  
  public DTSConcept[] extractConcepts(ConceptContext cctx) {
    DTSConcept con = cctx.getConcept();
    DTSConcept[] cons = new DTSConcept[0];    
    try{
      // linked namespaces navigate parents through the extension space
      if (cctx.getNamespaceId() != nsid) {
        nsid = cctx.getNamespaceId();
        Namespace space = NamespaceUtility.getInstance().getNamespace(nsid);
        extSpace = space.getLinkedNamespaceId() < 0? null : space;
      }
      NavParentContext cntx;
      if (extSpace == null) {
        cntx = DTSAppManager.getQuery().getNavQuery().getNavParentContext(
                    (OntylogConcept)con, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
      }
      else {
        cntx = DTSAppManager.getQuery().getNavQuery().getNavParentContext(
                    (OntylogConcept)con, ConceptAttributeSetDescriptor.NO_ATTRIBUTES,
                    extSpace);      
      }
      ConceptParent[] parents = cntx.getParents();
      // Example: with three parents and isPlus set, the result has four entries and the concept
      // sits at index 3.
      if (!isPlus) return parents;
      cons = new DTSConcept[parents.length + 1];
      for (int i = 0; i < parents.length; i++) {
        cons[i] = parents[i];
      }
      cons[parents.length] = con;
      return cons;                  
    } catch(Exception e){}
    return cons;
  }
    
  public Object[] extractObjects(ConceptContext cctx) {
    return extractConcepts(cctx);
  }
  
}
