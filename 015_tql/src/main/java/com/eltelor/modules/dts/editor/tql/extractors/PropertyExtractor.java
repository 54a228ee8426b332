/*
 * Extracts the properties of one property type from a concept or term context and renders their
 * values as text, with control characters escaped or dropped. When the type is anonymous
 * (inherited isAnonymous) and the context's namespace differs from the type's content namespace,
 * the type is looked up by name in the context's namespace and cached per id. If no match is
 * found, that namespace yields no properties. The inherited attrNSId holds the namespace last
 * resolved.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

import java.util.HashMap;

public class PropertyExtractor extends ValueAdapter {
  /**
   * Maps a namespace id to the property type found there by name; a null entry records a lookup
   * with no match.
   */
  private HashMap<Integer, DTSPropertyType> propCache = new HashMap<Integer, DTSPropertyType>();
  /**
   * Null when built with the no-argument constructor; then no namespace remapping happens and null
   * is passed to getProperties.
   */
  private DTSPropertyType ptype;
    
  public PropertyExtractor() {
    ptype = null;
  }
    
  public PropertyExtractor(DTSPropertyType type) {
    super(type);
    ptype = type;
  }
  
  public Object[] extractObjects(ConceptContext cctx) {
    // Inside an iteration over this property type, only the current value is returned.
    if (cctx.isIteratingAttribute(ptype, "Property"))
        return new DTSProperty[]{(DTSProperty)cctx.getIteratingValue()};
    if (ptype!=null && isAnonymous) {
      if (cctx.getNamespaceId() == ptype.getContentId()) 
        attrNSId = cctx.getNamespaceId();
      else if (cctx.getNamespaceId() != attrNSId) {
        resetExtractor(cctx.getNamespaceId());
      } 
      // Example: the context is in namespace 5, the type's content is in namespace 3, and
      // namespace 5 has no type of that name. Then ptype stays in namespace 3, attrNSId becomes 5,
      // and nothing is returned.
      if (attrNSId != ptype.getContentId()) return new DTSProperty[0];
    }
    return cctx.getProperties(ptype);
  }
  
  public Object[] extractObjects(TermContext tctx) {
    if (tctx.isIteratingAttribute(ptype, "Property"))
        return new DTSProperty[]{(DTSProperty)tctx.getIteratingValue()};
    if (ptype!=null && isAnonymous) {
      if (tctx.getNamespaceId() == ptype.getContentId()) 
        attrNSId = tctx.getNamespaceId();
      else if (tctx.getNamespaceId() != attrNSId) {
        resetExtractor(tctx.getNamespaceId());
      } 
      if (attrNSId != ptype.getContentId()) return new DTSProperty[0];
    }
    return tctx.getProperties(ptype);        
  }

  public String[] extractValues(Object[] objs) {
    String[] results;

    results = new String[objs.length];
    for (int i = 0; i < objs.length; i++) {
      results[i] = convertValue(((DTSProperty)objs[i]).getValue());
    }
    return results;
  }
  
  /**
   * Returns the text unchanged unless it holds an ISO control character. From the first such
   * character on, tab, newline and carriage return become backslash escapes and other control
   * characters are removed. Example: a, tab, b and then a bell character give a, backslash-t and
   * b.
   */
  private String convertValue(String text) {
    StringBuffer sb;
    char c;
    
    for (int i = 0; i < text.length(); i++) {
      if (Character.isISOControl(text.charAt(i))) {
        sb = new StringBuffer(text.substring(0, i));
        while (i < text.length()) {
          c = text.charAt(i++);
          if (c == '\t') sb.append("\\t");
          else if (c == '\n') sb.append("\\n");
          else if (c == '\r') sb.append("\\r");
          else if (!Character.isISOControl(c)) sb.append(c);
        }
        return sb.toString();
      }
    }
    return text;
  }
  
  /**
   * Looks up the type by the current type's name in namespace id, once per id. On a match ptype is
   * replaced, so later lookups use that type's name and content id.
   */
  private void resetExtractor(int id) {
    try {
      DTSPropertyType type;
      if (!propCache.containsKey(id)) {
        type = DTSAppManager.getQuery().getDTSConceptQuery().
                findPropertyTypeByName(ptype.getName(), id);
        propCache.put(id, type);
      }
      else type = propCache.get(id);
      attrNSId = id;
      if (type!=null) ptype = type;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
}
