/*
 * Collects the qualifiers of one qualifier type from the properties of one property type on a
 * concept or term, and renders each qualifier's value. Properties come either from the attribute
 * being iterated or from the context. For anonymous types the property type is remapped per
 * namespace: it is found by name in the context's namespace and cached per id. A namespace with no
 * match gives no qualifiers. Both context overloads share extractQualifiers.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

import java.util.HashMap;

public class PropertyQualifierExtractor extends ValueAdapter {
  /**
   * Maps a namespace id to the property type found there by name; a null entry records a lookup
   * with no match.
   */
  private HashMap<Integer, DTSPropertyType> propCache;
  private DTSPropertyType ptype;
  /**
   * Compared with equals against the type of each qualifier.
   */
  private QualifierType qtype;
    
  public PropertyQualifierExtractor(DTSPropertyType type, QualifierType qtype) {
    super(type);
    propCache = new HashMap<Integer, DTSPropertyType>();
    ptype = type;
    this.qtype = qtype;
  }
  
  public Object[] extractObjects(ConceptContext cctx) {
    DTSProperty[] props;
    // While the property attribute is being iterated, qualifiers come from the current property
    // alone.
    if (cctx.isIteratingAttribute(ptype, "Property"))
        props = new DTSProperty[]{(DTSProperty)cctx.getIteratingValue()};
    else {
      if (ptype!=null && isAnonymous) {
        if (cctx.getNamespaceId() == ptype.getContentId()) 
          attrNSId = cctx.getNamespaceId();
        else if (cctx.getNamespaceId() != attrNSId) {
          resetExtractor(cctx.getNamespaceId());
        } 
        // When the lookup found nothing, the type still belongs to another namespace, so no
        // qualifiers are returned.
        if (attrNSId != ptype.getContentId()) return new DTSQualifier[0];
      }
      props = cctx.getProperties(ptype);
    }
    return extractQualifiers(props);
  }
  
  /**
   * Makes two passes over the same fetched qualifiers: the first counts the matches to size the
   * array exactly, and the second fills it in order. Example: two properties whose qualifier types
   * are A, B and A give an array of two when qtype is A. An empty props array gives an empty
   * result.
   */
  private Object[] extractQualifiers(DTSProperty[] props) {
      DTSQualifier[] quals;
      int cnt = 0;
      for (int i = 0; i < props.length; i++) {
        quals = props[i].getFetchedQualifiers();
        for (int j = 0; j < quals.length; j++) {
          if (quals[j].getQualifierType().equals(qtype)) cnt++;
        }
      }
      DTSQualifier[] result = new DTSQualifier[cnt];
      cnt = 0;
      for (int i = 0; i < props.length; i++) {
        quals = props[i].getFetchedQualifiers();
        for (int j = 0; j < quals.length; j++) {
          if (quals[j].getQualifierType().equals(qtype)) result[cnt++] = quals[j];
        }
      }
      return result;
  }
    
  public Object[] extractObjects(TermContext tctx) {
    DTSProperty[] props;
    if (tctx.isIteratingAttribute(ptype, "Property"))
        props = new DTSProperty[]{(DTSProperty)tctx.getIteratingValue()};
    else {
      if (ptype!=null && isAnonymous) {
        if (tctx.getNamespaceId() == ptype.getContentId()) 
          attrNSId = tctx.getNamespaceId();
        else if (tctx.getNamespaceId() != attrNSId) {
          resetExtractor(tctx.getNamespaceId());
        } 
        if (attrNSId != ptype.getContentId()) return new DTSQualifier[0];
      }
      props = tctx.getProperties(ptype);
    }
    return extractQualifiers(props);
  }

  public String[] extractValues(Object[] objs) {
    String[] results = new String[objs.length];
    for (int i = 0; i < objs.length; i++) {
      results[i] = ((DTSQualifier)objs[i]).getValue();
    }
    return results;
  }
  
  /**
   * Runs the name lookup once per namespace id and records that id as attrNSId even when nothing
   * is found; ptype changes only on a match.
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
