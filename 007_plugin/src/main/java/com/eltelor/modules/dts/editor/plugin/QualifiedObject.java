/*
 * Wraps a DTS object with a display name of the form name[namespace], prefixed with "[Inv]" when
 * the object is used in the inverse direction, and turns such names back into objects. The
 * object-to-name path looks up the namespace by id; the name-to-object path splits off the
 * namespace, looks it up by name and then queries each kind of object the type mask allows.
 * Equality, hashing and ordering use only the name string. Every lookup goes through the shared
 * DTSAppManager query, so results depend on the connection currently installed there.
 */
package com.eltelor.modules.dts.editor.plugin;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with anything else throws
 * ClassCastException.
 */
public class QualifiedObject implements Comparable {
  public static final String INVERSE_PREFIX = "[Inv]";
  private DTSObject object;
  private String name;
  private boolean inverse;

  public QualifiedObject(DTSObject obj) {
    this(obj,false);
  }
  public QualifiedObject(DTSObject obj, boolean inv) {
    object = obj;
    inverse = inv;
    // For example, object "Heart" in namespace "Anatomy" with inv true gets the name
    // "[Inv]Heart[Anatomy]".
    name = (inverse?INVERSE_PREFIX:"")+getNameForObject(object);
  }
  public QualifiedObject(String nam) {
    name = nam;
    // The inverse flag comes from the name prefix, and the object comes from a lookup that may
    // return null.
    inverse = nam.startsWith(INVERSE_PREFIX);
    object = getObjectForName(name);
  }
  public DTSObject getObject() {
    return object;
  }
  public String getName() {
    return name;
  }
  public boolean isLocal() {
    return isObjectLocal(object);
  }
  /**
   * The name is rebuilt from the object, so this needs a non-null object, because
   * getNameForObject's fallback calls obj.getName() outside its try.
   */
  public void setInverse(boolean b) {
    inverse = b;
    name = (inverse?INVERSE_PREFIX:"")+getNameForObject(object);
  }
  public boolean isInverse() {
    return inverse;
  }
  public String toString() {
    return name;
  }
  /**
   * Two wrappers are equal when their names match, whatever objects they hold.
   */
  public boolean equals(Object o) {
    if ((o instanceof QualifiedObject) && ((QualifiedObject)o).getName().equals(name)) return true;
    return false;
  }
  public int hashCode() {
    return name.hashCode();
  }
  // sorts by namespace name first, then by object name, ignoring case
  public int compareTo(Object o) {
    // Compares namespace first, then object name, both ignoring case. "[Inv]Heart[Anatomy]" and
    // "Heart[Anatomy]" therefore compare as 0, although equals returns false for them.
    String objname = ((QualifiedObject)o).getName();
    int c;
    if ((c = getObjectSpace(name).compareToIgnoreCase(getObjectSpace(objname))) == 0) {
      c = getObjectName(name).compareToIgnoreCase(getObjectName(objname));
    }
    return c;
  }
  /**
   * Searching for "[" from index 1 skips the "[" of the inverse prefix. For "[Inv]Heart[Anatomy]"
   * (length 19) the "[" is at 10, giving substring(11, 18) = "Anatomy".
   */
  private static String getObjectSpace(String name) {
    return name.substring(name.indexOf("[",1)+1,name.length()-1);
  }

  private static String getObjectName(String name) {
    // For "[Inv]Heart[Anatomy]" this is substring(5, 10) = "Heart".
    return name.substring(name.startsWith(INVERSE_PREFIX)?INVERSE_PREFIX.length():0,name.indexOf("[",1));
  }

  /**
   * These descriptors are the defaults, so lookups fetch no concept or term attributes unless the
   * caller asks for them.
   */
  private static final ConceptAttributeSetDescriptor allcasd = ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;
  private static final ConceptAttributeSetDescriptor nocasd = ConceptAttributeSetDescriptor.NO_ATTRIBUTES;
  private static final TermAttributeSetDescriptor notasd = TermAttributeSetDescriptor.NO_ATTRIBUTES;

  /**
   * Returns false for a null object and also when the namespace lookup throws.
   */
  static boolean isObjectLocal(DTSObject obj) {
    if (obj == null) return false;
    try {
      DTSQuery queryMgr = DTSAppManager.getQuery();
      return queryMgr.getNamespaceQuery().findNamespaceById(obj.getNamespaceId()).isLocal();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  // Create a name for an object that includes the namespace name
  public static String getNameForObject(DTSObject obj) {
    // If the namespace lookup fails, the result is obj.getName() followed by "[]".
    try {
      DTSQuery queryMgr = DTSAppManager.getQuery();
      return obj.getName()+"["+queryMgr.
              getNamespaceQuery().findNamespaceById(obj.getNamespaceId()).getName()+"]";
    } catch (Exception e) {
      System.out.println("NameForObjectError: "+obj.getName());
      e.printStackTrace();
    }
    return obj.getName()+"[]";
  }

  // Get an object in the DTS given a name
  public static DTSObject getObjectForName(String objname) {
    return getObjectForName(objname, nocasd, notasd);
  }
  public static DTSObject getObjectForName(String objname, ConceptAttributeSetDescriptor casd) {
    return getObjectForName(objname, casd, notasd);
  }
  public static DTSObject getObjectForName(String oname, ConceptAttributeSetDescriptor casd, TermAttributeSetDescriptor tasd) {
    // 0x3F is 63 = 1+2+4+8+16+32, which allows all six kinds.
    return getObjectForName(oname, 0x3F, casd, tasd);
  }
  // Get an object of the kinds in the type mask: 1 concept, 2 term, 4 property, 8 association, 16 role, 32 qualifier
  public static DTSObject getObjectForName(String objname, int type) {
    return getObjectForName(objname, type, nocasd, notasd);
  }
  public static DTSObject getObjectForName(String oname, int type, ConceptAttributeSetDescriptor casd, TermAttributeSetDescriptor tasd) {
    DTSQuery queryMgr = DTSAppManager.getQuery();
    String objname = oname;
    if (objname.startsWith(INVERSE_PREFIX)) objname = objname.substring(INVERSE_PREFIX.length());
    int lb = -1;
    int rb = objname.lastIndexOf("]");
    if (rb<0) return null;
    // Only when the name ends in "]", this steps back through pairs of brackets until no "]" lies
    // after the current "[", so brackets inside the object name are kept. For "A[x][NS]": lb=4 and
    // rb=3 stop the loop, giving space "NS" and name "A[x]". Otherwise lb stays -1.
    if (rb == objname.length()-1) {
      lb = rb;
      do {
        lb = objname.lastIndexOf("[",lb-1);
        rb = objname.lastIndexOf("]",rb-1);
      } while (rb>0 && rb>lb);
    }
    if (lb<0) {
      System.out.println("poorly formed name: "+objname+" rb="+rb+" lb="+lb);
      return null;
    }
    String space = objname.substring(lb+1,objname.length()-1);
    String name = objname.substring(0,lb);

    try {
      // An unknown namespace makes findNamespaceByName's result unusable, and the resulting
      // exception is caught below, giving null.
      int id = queryMgr.getNamespaceQuery().findNamespaceByName(space).getId();

      DTSConcept con;
      // Kinds are tried in the order concept, term, property, role (16), association (8),
      // qualifier, and the first match is returned.
      if ((type & 1) != 0 && (con = queryMgr.getNavQuery().findConceptByName(name,id,casd)) != null) return con;
      Term terms[];
      // When several terms match, only the first is returned.
      if ((type & 2) != 0 && (terms = queryMgr.getTermSearchQuery().findTermsByName(name, id, tasd)) != null && terms.length!=0) {
        return terms[0];
      }
      DTSPropertyType prop;
      if ((type & 4) != 0 && (prop = queryMgr.getNavQuery().findPropertyTypeByName(name,id)) != null) return prop;
      DTSRoleType role;
      if ((type & 16) != 0 && (role = queryMgr.getNavQuery().findRoleTypeByName(name,id)) != null) return role;
      AssociationType assn;
      if ((type & 8) != 0 && (assn = queryMgr.getAssociationQuery().findAssociationTypeByName(name,id)) != null) return assn;
      QualifierType qual;
      if ((type & 32) != 0 && (qual = queryMgr.getAssociationQuery().findQualifierTypeByName(name,id)) != null) return qual;
      return null;
    } catch (Exception e) {
      System.out.println("ObjectForNameError: "+objname);
      e.printStackTrace();
      return null;
    }
  }
}
