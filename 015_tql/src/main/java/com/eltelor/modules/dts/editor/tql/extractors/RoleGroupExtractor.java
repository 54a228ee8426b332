/*
 * Returns the group number of each role of one role type on an Ontylog concept, as decimal
 * strings. Roles come from the attribute being iterated or from the context. The role type is
 * remapped by name per namespace and cached. When the concept is not Ontylog, or its namespace has
 * no matching type, the result is a single empty string rather than an empty array.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

import java.util.HashMap;

public class RoleGroupExtractor extends ValueAdapter {
  private HashMap<Integer, DTSRoleType> roleCache = new HashMap<Integer, DTSRoleType>();
  private DTSRoleType rtype;
  /**
   * These flags are forwarded to getRoles and are package-private.
   */
  boolean defining, inverse;

  public RoleGroupExtractor(DTSRoleType type, boolean inv, boolean def) {
    super(type);
    rtype = type;
    inverse = inv;
    defining = def;
  }
  
  public Object[] extractObjects(ConceptContext cctx) {
    if (!(cctx.getConcept() instanceof OntylogConcept)) return new String[]{""};
    DTSRole[] roles;
    if (cctx.isIteratingAttribute(rtype, "Role"))
        roles = new DTSRole[]{(DTSRole)cctx.getIteratingValue()};
    else {
      if (rtype!=null && isAnonymous) {
        if (cctx.getNamespaceId() == rtype.getNamespaceId()) 
          attrNSId = cctx.getNamespaceId();
        else if (cctx.getNamespaceId() != attrNSId) {
          resetExtractor(cctx.getNamespaceId());
        } 
        if (attrNSId != rtype.getNamespaceId()) return new String[]{""};
      }
      roles = cctx.getRoles(rtype, defining, inverse);
    }
    String[] result = new String[roles.length];
    for (int i = 0; i < roles.length; i++) {
      // Example: a role in group 2 yields the string 2.
      result[i] = roles[i].getGroupNum() + "";
    }
    return result;
  }

  /**
   * Runs the lookup once per namespace id, caching null when there is no match, and switches rtype
   * only on a match.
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
