/*
 * Extracts the roles of one role type from an Ontylog concept and exposes either the roles, their
 * value concepts or the names of those concepts. Direction and defining-only flags are passed to
 * the context, and extractConcepts builds on extractObjects. For an anonymous role type, the type
 * is looked up by name in the context's namespace when that differs from the type's own. The
 * result is cached per id and used if found; otherwise that namespace yields no roles.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

import java.util.HashMap;

public class RoleExtractor extends ValueAdapter {
  /**
   * Maps a namespace id to the role type found there by name; a null entry means there was no
   * match.
   */
  private HashMap<Integer, DTSRoleType> roleCache = new HashMap<Integer, DTSRoleType>();
  private DTSRoleType rtype;
  /**
   * Both this flag and inverse are passed unchanged to getRoles.
   */
  private boolean defining;
  private boolean inverse;

  public RoleExtractor(boolean inv, boolean def) {
    rtype = null;
    inverse = inv;
    defining = def;
  }
  
  public RoleExtractor(DTSRoleType type, boolean inv, boolean def) {
    super(type);
    rtype = type;
    inverse = inv;
    defining = def;
  }
  
  public DTSConcept[] extractConcepts(ConceptContext cctx) {
    // Casts the extracted roles and maps each one to its value concept, index for index.
    DTSRole[] roles = (DTSRole[])extractObjects(cctx);
    DTSConcept[] cons = new DTSConcept[roles.length];
    for (int i = 0; i < roles.length; i++) {
      cons[i] = roles[i].getValueConcept();
    }
    return cons;
  }
  
  public Object[] extractObjects(ConceptContext cctx) {
    // Concepts that are not Ontylog have no roles.
    if (!(cctx.getConcept() instanceof OntylogConcept)) return new DTSRole[0];
    if (cctx.isIteratingAttribute(rtype, "Role"))
        return new DTSRole[]{(DTSRole)cctx.getIteratingValue()};
    if (rtype!=null && isAnonymous) {
      if (cctx.getNamespaceId() == rtype.getNamespaceId()) 
        attrNSId = cctx.getNamespaceId();
      else if (cctx.getNamespaceId() != attrNSId) {
        resetExtractor(cctx.getNamespaceId());
      } 
      // After a lookup with no match, attrNSId is the context's namespace but rtype still belongs
      // to another one, so nothing is returned.
      if (attrNSId != rtype.getNamespaceId()) return new DTSRole[0];
    }
    return cctx.getRoles(rtype, defining, inverse);
  }

  public String[] extractValues(Object[] objs) {
    String[] results = new String[objs.length];
    for (int i = 0; i < objs.length; i++) {
      results[i] = ((DTSRole)objs[i]).getValueConcept().getName();
    }
    return results;
  }
  
  /**
   * Resolves the current type name once per namespace id. On a match rtype switches to that
   * namespace's type, which the equality check in extractObjects then accepts.
   */
  private void resetExtractor(int id) {
    try {
      DTSRoleType type;
      if (!roleCache.containsKey(id)) {
        type = DTSAppManager.getQuery().getOntylogConceptQuery().
                findRoleTypeByName(rtype.getName(), id);
        roleCache.put(id, type);
      }
      else type = roleCache.get(id);
      attrNSId = id;
      if (type!=null) rtype = type;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}
