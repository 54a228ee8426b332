/*
 * Pairs a DTS knowledge-base object with a qualified display name of the form name[namespace],
 * optionally prefixed by [Inv] and [Def], and converts in both directions through the query from
 * DTSAppManager. Building from an object asks the namespace query for the namespace name. Building
 * from a string parses out the bracketed namespace, then searches the kinds of object chosen by a
 * bit mask. Equality and hashing use only the name string, and ordering compares the namespace
 * first, then the bare name, ignoring case.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;

/**
 * Encapsulates a DTSObject
 *
 */
public class QualifiedObject implements Comparable {
    public static final String INVERSE_PREFIX = "[Inv]";
    public static final String DEFINING_PREFIX = "[Def]";

    /**
     * Bit flags, combined with | into the type mask given to getObjectForName; their order matches
     * typeNames, so bit n maps to typeNames[n].
     */
    public static final int CONCEPT = 1<<0;
    public static final int TERM = 1<<1;
    public static final int PROPERTY = 1<<2;
    public static final int ASSOCIATION = 1<<3;
    public static final int ROLE = 1<<4;
    public static final int QUALIFIER = 1<<5;

    /**
     * ANY is 63, all six bits, and ATTRIBUTE is 60, every kind except concept and term.
     */
    public static final int ANY = CONCEPT | TERM | PROPERTY | ASSOCIATION | ROLE | QUALIFIER;
    public static final int ATTRIBUTE = PROPERTY | ASSOCIATION | ROLE | QUALIFIER;

    private static String[] typeNames = {"Concept", "Term", "Property", "Association", "Role", "Qualifier"};

    private DTSObject object;
    private String name;
    private boolean inverse;
    private boolean defining;


    public QualifiedObject(DTSObject obj) {
        this(obj, false);
    }

    public QualifiedObject(DTSObject obj, boolean inv) {
        this.object = obj;
        this.inverse = inv;
        // The defining flag starts false here, so no [Def] prefix is added.
        name = (inverse ? INVERSE_PREFIX : "") + getNameForObject(object);
    }

    public QualifiedObject(String nam, int type) {
        this.name = nam;
        // Only the [Inv] prefix is read back into a flag; getObjectForName strips that prefix
        // itself before parsing.
        this.inverse = nam.startsWith(INVERSE_PREFIX);
        this.object = getObjectForName(name, type);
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

    public void setInverse(boolean b) {
        inverse = b;
        name = (inverse ? INVERSE_PREFIX : "") + (defining ? DEFINING_PREFIX : "") + baseName();
    }

    /**
     * Prefers a freshly built qualified name from the object; without an object it strips [Inv]
     * then [Def] from the stored name, in that order, so [Inv][Def]X[NS] yields X[NS].
     */
    private String baseName() {
        if (object != null) {
            return getNameForObject(object);
        }
        String n = name;
        if (n.startsWith(INVERSE_PREFIX)) {
            n = n.substring(INVERSE_PREFIX.length());
        }
        if (n.startsWith(DEFINING_PREFIX)) {
            n = n.substring(DEFINING_PREFIX.length());
        }
        return n;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setDefining(boolean b) {
        defining = b;
        // This rebuilds the name with the inverse prefix first, then the defining prefix.
        name = (inverse ? INVERSE_PREFIX : "") + (defining ? DEFINING_PREFIX : "") + baseName();
    }

    public boolean isDefining() {
        return defining;
    }

    public String toString() {
        // The name already holds any prefixes.
        return name;
    }

    public boolean equals(Object o) {
        // Flags and the wrapped object are ignored; two instances match whenever their full names,
        // prefixes included, are equal, which keeps this consistent with hashCode.
        if (o instanceof QualifiedObject && ((QualifiedObject) o).getName().equals(name)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return name.hashCode();
    }

    public int compareTo(Object o) {
        int c;
        String objname = ((QualifiedObject) o).getName();
        // Sorts by namespace first, then by bare name, both case-insensitive; for example b[NS1]
        // sorts before A[NS2] because NS1 comes before NS2.
        if ((c = getObjectSpace(name).compareToIgnoreCase(getObjectSpace(objname))) == 0) {
            c = getObjectName(name).compareToIgnoreCase(getObjectName(objname));
        }
        return c;
    }


    private static String getObjectSpace(String name) {
        // Searching from index 1 skips the bracket that opens a leading prefix; for [Inv]Foo[NS]
        // the next [ is at 8, giving NS.
        return (name.substring(name.indexOf("[", 1) + 1, name.length() - 1));
    }

    private static String getObjectName(String name) {
        // Skips one leading prefix and stops at the first [ after index 0; for [Inv]Foo[NS] this
        // is substring(5, 8), which is Foo.
        return name.substring(name.startsWith(INVERSE_PREFIX) ? INVERSE_PREFIX.length() :
                (name.startsWith(DEFINING_PREFIX) ? DEFINING_PREFIX.length() : 0), name.indexOf("[", 1));
    }


    // go for speed on DTS objects returned
    private static final ConceptAttributeSetDescriptor allcasd = ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;
    /**
     * The public lookup overloads pass these, asking for no concept or term attributes on the
     * returned objects.
     */
    private static final ConceptAttributeSetDescriptor nocasd = ConceptAttributeSetDescriptor.NO_ATTRIBUTES;
    private static final TermAttributeSetDescriptor notasd = TermAttributeSetDescriptor.NO_ATTRIBUTES;

    //----------------------------------------------------------------------------------------------
    // Methods for conversion between DTSObjects and qualified names.
    //----------------------------------------------------------------------------------------------

    /**
     * Check if an object is in the local Namespace or not.
     *
     * @param obj DTSObject to check.
     */
    static boolean isObjectLocal(DTSObject obj) {
        // A null object, or any exception during the namespace lookup, counts as not local.
        if (obj == null) {
            return false;
        }
        try {
            DTSQuery queryMgr = DTSAppManager.getQuery();
            return queryMgr.getNamespaceQuery().findNamespaceById(obj.getNamespaceId()).isLocal();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Converts DTSObject to a qualified name.
     *
     * @param obj DTSObject to convert into a qualified name.
     */
    public static String getNameForObject(DTSObject obj) {
        try {
            DTSQuery queryMgr = DTSAppManager.getQuery();
            return obj.getName() + "[" +
                    queryMgr.getNamespaceQuery().findNamespaceById(obj.getNamespaceId()).getName() + "]";
        } catch (Exception e) {
            // On failure the name keeps an empty namespace bracket, name[], so callers still
            // receive the bracketed form.
            System.out.println("NameForObjectError: " + obj.getName());
            e.printStackTrace();
            return obj.getName() + "[]";
        }
    }


    /**
     * Converts a qualified name to a DTSObject.
     *
     * @param objname qualified name to convert to a DTSObject.
     */
    public static DTSObject getObjectForName(String objname, int type) {
        return getObjectForName(objname, type, null, nocasd, notasd);
    }

    public static DTSObject getObjectForName(String objname, int type, String defSpace) {
        return getObjectForName(objname, type, defSpace, nocasd, notasd);
    }

    private static DTSObject getObjectForName(String oname, int type, String defSpace,
                                              ConceptAttributeSetDescriptor casd, TermAttributeSetDescriptor tasd) {
        DTSQuery queryMgr = DTSAppManager.getQuery();
        String objname = oname;
        // Only an inverse prefix is removed before parsing; any other leading text stays part of
        // the name.
        if (objname.startsWith(INVERSE_PREFIX)) {
            objname = objname.substring(INVERSE_PREFIX.length());
        }
        int lb;
        if (objname.endsWith("]")) {
            int rb = objname.length() - 1;
            lb = rb;
            // Walks left, pairing brackets, so that a namespace containing brackets is kept whole.
            // For Foo[A[B]] the first pass finds [ at 5, but the ] at 7 lies right of it, so the
            // loop continues to the [ at 3, giving space A[B] and name Foo.
            do {
                lb = objname.lastIndexOf("[", lb - 1);
                rb = objname.lastIndexOf("]", rb - 1);
            } while (rb > 0 && rb > lb);
            if (lb < 0) {
                System.out.println("poorly formed name: " + objname + " rb=" + rb + " lb=" + lb);
                return null;
            }
        } else if (defSpace == null) {
            return null;
        } else {
            lb = objname.length();
            objname += "[" + defSpace + "]";
        }
        String space = objname.substring(lb + 1, objname.length() - 1);
        String name = objname.substring(0, lb);

        try {
            DTSConcept con;
            Term[] terms;
            DTSPropertyType prop;
            DTSRoleType role;
            AssociationType assn;
            QualifierType qual;
            Namespace namespace = queryMgr.getNamespaceQuery().findNamespaceByName(space);
            // If the parsed namespace is unknown, the default namespace is used and the whole
            // original string, brackets and prefix included, becomes the search name; any
            // exception in these lookups is logged below and yields null.
            if (namespace == null) {
                namespace = queryMgr.getNamespaceQuery().findNamespaceByName(defSpace);
                name = oname;
            }
            int id = namespace.getId();

            // Kinds are tried in a fixed order (concept, term, property, role, association,
            // qualifier), and the first match wins; for terms, only the first of several matches
            // is returned.
            if ((type & CONCEPT) > 0 && (con =
                    queryMgr.getNavQuery().findConceptByName(name, id, casd)) != null) {
                return con;
            }

            if ((type & TERM) > 0 && (terms =
                    queryMgr.getTermSearchQuery().findTermsByName(name, id, tasd)) != null && terms.length != 0) {
                return terms[0];
            }

            if ((type & PROPERTY) > 0 && (prop =
                    queryMgr.getNavQuery().findPropertyTypeByName(name, id)) != null) {
                return prop;
            }

            if ((type & ROLE) > 0 && (role =
                    queryMgr.getNavQuery().findRoleTypeByName(name, id)) != null) {
                return role;
            }

            if ((type & ASSOCIATION) > 0 && (assn =
                    queryMgr.getAssociationQuery().findAssociationTypeByName(name, id)) != null) {
                return assn;
            }

            if ((type & QUALIFIER) > 0 && (qual =
                    queryMgr.getAssociationQuery().findQualifierTypeByName(name, id)) != null) {
                return qual;
            }
        } catch (Exception e) {
            System.out.println("ObjectForNameError: " + oname);
            e.printStackTrace();
        }
        return null;
    }


    // type name utility methods

    static String[] getTypeNames() {
        return typeNames;
    }

    static String getTypeName(int type) {
        // Returns the name for the lowest set bit: ATTRIBUTE, 60, gives Property, while 0 or a
        // negative value gives an empty string.
        if (type < 0) {
            return "";
        }
        int mask = 1;
        for (int n = 0; n < typeNames.length; ++n, mask <<= 1) {
            if ((type & mask) > 0) {
                return typeNames[n];
            }
        }
        return "";
    }

    static int getTypeValue(String s) {
        // Reverses getTypeName for a single kind: Role maps to 16, and an unrecognised or
        // differently cased name maps to 0.
        int mask = 1;
        for (int i = 0; i < typeNames.length; ++i, mask <<= 1) {
            if (s.equals(typeNames[i])) {
                return mask;
            }
        }
        return 0;
    }
}
