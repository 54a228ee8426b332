/*
 * Produces the parent concepts of the context's concept along a named axis, choosing for each
 * namespace which extractor to delegate to. For each namespace id, the axis name is resolved once
 * through TQL.getAxisObject and the resulting extractor is cached, including null when resolution
 * throws. The extractor is Ontylog parent navigation when there is no axis object, a role
 * extractor for role types, and otherwise an association extractor. When the context is already
 * iterating a Parent or Parent_Plus attribute, the iterated value is returned alone.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

import java.util.HashMap;

public class ParentExtractor extends ValueAdapter {
  private boolean isPlus;
  private String axisName;
  /**
   * Holds the extractor for the namespace in the inherited attrNSId and is reused until the
   * concept's namespace changes.
   */
  private ValueExtractor extractor;
  /**
   * Maps a namespace id to its resolved extractor; a stored null means resolution failed, and it
   * is not retried.
   */
  private HashMap<Integer, ValueExtractor> extractorCache;
  
  public ParentExtractor(String name, boolean isPlus) {
    this.isPlus = isPlus;
    axisName = name;
    extractor = null;
    extractorCache = new HashMap<Integer, ValueExtractor>();
  }
  
  public DTSConcept[] extractConcepts(ConceptContext cctx) {
    if (cctx.isIteratingAttribute(null, "Parent")
        || cctx.isIteratingAttribute(null, "Parent_Plus")) {
      return new DTSConcept[]{(DTSConcept)cctx.getIteratingValue()};
    }
    int nsid = cctx.getConcept().getNamespaceId();
    // Extractors are switched only when the namespace differs from the last one handled.
    if (nsid != attrNSId) {
      if (!extractorCache.containsKey(nsid)) {
        extractor = resetExtractor(nsid);
      }
      else {
        extractor = extractorCache.get(nsid);
      }
      attrNSId = nsid;
    }
    // Null when resolution threw, so that namespace yields no parents.
    if (extractor == null) {
        return new DTSConcept[0];
    }
    DTSConcept[] parents = extractor.extractConcepts(cctx);
    if (!isPlus) return parents;
    DTSConcept[] cons = new DTSConcept[parents.length + 1];
    for (int i = 0; i < parents.length; i++) {
      cons[i] = parents[i];
    }
    cons[parents.length] = cctx.getConcept();
    return cons;
  }
  
  public Object[] extractObjects(ConceptContext cctx) {
    if (cctx.isIteratingAttribute(null, "Parent")
        || cctx.isIteratingAttribute(null, "Parent_Plus")) {
      return new DTSConcept[]{(DTSConcept)cctx.getIteratingValue()};
    }
    return extractConcepts(cctx);
  }
  
  /**
   * Called only for an id that is not cached yet; it assigns the field as well as caching and
   * returning the result. The inverse flag of the axis object is negated for the role and
   * association extractors. Ontylog navigation gets isPlus false because this class appends the
   * concept itself.
   */
  private ValueExtractor resetExtractor(int id) {
    try {
        QualifiedObject axisObj = TQL.getAxisObject(axisName, id);
        if (axisObj==null) 
            extractor = new OntylogParentExtractor(false);
        else if (axisObj.getObject() instanceof DTSRoleType)
            extractor = new RoleExtractor((DTSRoleType)axisObj.getObject(), 
                                         !axisObj.isInverse(), false);
        else
            extractor = new AssociationExtractor((AssociationType)axisObj.getObject(), 
                                                 !axisObj.isInverse());
    }
    catch(Exception e) {
        extractor = null;
    }
    extractorCache.put(id, extractor);
    return extractor;
  }
}
