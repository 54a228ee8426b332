/*
 * Wraps a DTS terminology object together with a display name that carries its qualifier, and
 * converts in both directions between objects and such names. A name has the form
 * `name[namespace]`, `name{subset}` or `name<authority>`, optionally preceded by the `[Inv]` and
 * `[Def]` markers. getNameForObject builds that string from an object. getObjectForName goes the
 * other way: it runs parseObjectName to split off and resolve the qualifier, then queries the
 * server through DTSAppManager for the first object kind allowed by an int bit mask of the flag
 * constants. Equality, hashing and ordering all work on the name string alone.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.Purpose;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.DTSObjectRef;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.AuthorityAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.modules.dts.editor.tql.NamespaceUtility;
import com.eltelor.modules.dts.editor.tql.TQLUtils;

import java.util.HashMap;

/**
 * Wrapper for DTSObject that retains namespace qualifier in name.
 * Allows object for Qualified name to be found.
 */
public class QualifiedObject implements Comparable 
{
    /**
     * Markers placed before a name; updateName always puts the inverse marker outside the defining
     * one, giving `[Inv][Def]name[ns]`.
     */
    public static final String INVERSE_PREFIX = "[Inv]";
    public static final String DEFINING_PREFIX = "[Def]";


    /**
     * Each type flag below is this bit shifted left, so every flag is a distinct power of two and
     * can be OR-ed into the objType masks passed to getObjectForName. All 22 flags sit below bit
     * 22, so a masked value is never negative and the `> 0` tests act as non-zero tests. ALL is (1
     * << 22) - 1 = 4194303, which sets every one of those bits.
     */
    private static final int TYPE_START = 1;
    
    // Bit flags for the object types
    public static final int CONCEPT = TYPE_START;  //1
    public static final int TERM = TYPE_START << 1;  //2
    public static final int CONCEPT_PROPERTY = TYPE_START << 2;  //4
    public static final int TERM_PROPERTY = TYPE_START << 3;  //8
    public static final int NAMESPACE_PROPERTY = TYPE_START << 4;  //16
    public static final int NAMESPACE_VERSION_PROPERTY = TYPE_START << 5;  //32
    public static final int SUBSET_PROPERTY = TYPE_START << 6;  //64
    public static final int SUBSET_VERSION_PROPERTY = TYPE_START << 7;  //128
    public static final int AUTHORITY_PROPERTY = TYPE_START << 8;  //256
    public static final int CONCEPT_ASSOCIATION= TYPE_START << 9;  //512
    public static final int TERM_ASSOCIATION = TYPE_START << 10;  //1024
    public static final int SYNONYM_ASSOCIATION = TYPE_START << 11;  //2048
    public static final int ROLE = TYPE_START << 12;  //4096
    public static final int CONCEPT_PROPERTY_QUALIFIER = TYPE_START << 13;  //8192
    public static final int CONCEPT_ASSOCIATION_QUALIFIER = TYPE_START << 14;  //16384
    public static final int TERM_PROPERTY_QUALIFIER = TYPE_START << 15;  //32768
    public static final int TERM_ASSOCIATION_QUALIFIER = TYPE_START << 16;  //65536
    public static final int NAMESPACE_PROPERTY_QUALIFIER = TYPE_START << 17;  //131072
    public static final int NAMESPACE_VERSION_PROPERTY_QUALIFIER = TYPE_START << 18;  //262144
    public static final int SUBSET_PROPERTY_QUALIFIER = TYPE_START << 19;  //524288
    public static final int SUBSET_VERSION_PROPERTY_QUALIFIER = TYPE_START << 20;  //1048576
    public static final int AUTHORITY_PROPERTY_QUALIFIER = TYPE_START << 21;  //2097152

        
    // Convenience for all objects types
    public static final int ALL = (TYPE_START << 22) - 1;  //4194303
    
    /**
     * Group masks for callers. QUALIFIER covers bits 13 through 21, so its value is 2^22 - 2^13 =
     * 4186112. ASSOCIATION covers only the concept and term associations, so SYNONYM_ASSOCIATION
     * is added separately to BASE_ATTRIBUTE: 508 + 1536 + 2048 + 4096 = 8188.
     */
    public static final int PROPERTY = CONCEPT_PROPERTY | TERM_PROPERTY | NAMESPACE_PROPERTY | NAMESPACE_VERSION_PROPERTY | SUBSET_PROPERTY | SUBSET_VERSION_PROPERTY | AUTHORITY_PROPERTY;  //508
    public static final int ASSOCIATION = CONCEPT_ASSOCIATION | TERM_ASSOCIATION;  //1536
    public static final int QUALIFIER = CONCEPT_PROPERTY_QUALIFIER | CONCEPT_ASSOCIATION_QUALIFIER | TERM_PROPERTY_QUALIFIER | TERM_ASSOCIATION_QUALIFIER | NAMESPACE_PROPERTY_QUALIFIER | NAMESPACE_VERSION_PROPERTY_QUALIFIER | SUBSET_PROPERTY_QUALIFIER | SUBSET_VERSION_PROPERTY_QUALIFIER | AUTHORITY_PROPERTY_QUALIFIER;  //4186112
    public static final int BASE_ATTRIBUTE = PROPERTY | ASSOCIATION | SYNONYM_ASSOCIATION | ROLE;  //8188
    
    /**
     * Qualifier kinds stored in ParsedObject.type, chosen from the closing bracket of a name: `]`,
     * `}` or `>`. They reuse the values 1, 2 and 4 but form a separate code space from the object
     * type flags above.
     */
    private static final int NAMESPACE = TYPE_START;  //1
    private static final int SUBSET = TYPE_START << 1;  //2
    private static final int AUTHORITY = TYPE_START << 2;  //4
    
    
    /**
     * Static cache of namespaces looked up by name, shared by all instances and never cleared in
     * this class. Only getNamespace fills it, for the default-namespace fallback in
     * parseObjectName.
     */
    private static HashMap<String,Namespace> spaceMap = new HashMap<String, Namespace>();

    /**
     * The wrapped object. It is null when a name built by the String constructor could not be
     * resolved; updateName and getTypeForObject handle that case.
     */
    private DTSObject object;
    private String name;
    private boolean inverse;
    private boolean defining;

    /**
     * Attribute-set descriptors passed to the concept and term finders; the overloads without
     * descriptor arguments request no attributes.
     */
    private static final ConceptAttributeSetDescriptor allcasd = ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;
    private static final ConceptAttributeSetDescriptor nocasd = ConceptAttributeSetDescriptor.NO_ATTRIBUTES;
    private static final TermAttributeSetDescriptor notasd = TermAttributeSetDescriptor.NO_ATTRIBUTES;


    /**
     * Short type codes that users can type, each mapped to one bit flag. P, A, PQ and AQ are
     * aliases that share codes with CP, CA, CPQ and CAQ. getTypeForObject returns only the long
     * forms.
     */
    public static enum AttributeType { 
        C(CONCEPT),
        T(TERM),
        P(CONCEPT_PROPERTY),
        CP(CONCEPT_PROPERTY),
        TP(TERM_PROPERTY),
        NP(NAMESPACE_PROPERTY),
        NVP(NAMESPACE_VERSION_PROPERTY),
        SP(SUBSET_PROPERTY),
        SVP(SUBSET_VERSION_PROPERTY),
        AP(AUTHORITY_PROPERTY),
        A(CONCEPT_ASSOCIATION),
        CA(CONCEPT_ASSOCIATION),
        TA(TERM_ASSOCIATION),
        SA(SYNONYM_ASSOCIATION),
        R(ROLE),
        PQ(CONCEPT_PROPERTY_QUALIFIER),
        CPQ(CONCEPT_PROPERTY_QUALIFIER),
        TPQ(TERM_PROPERTY_QUALIFIER),
        AQ(CONCEPT_ASSOCIATION_QUALIFIER),
        CAQ(CONCEPT_ASSOCIATION_QUALIFIER),
        TAQ(TERM_ASSOCIATION_QUALIFIER),
        NPQ(NAMESPACE_PROPERTY_QUALIFIER),
        NVQ(NAMESPACE_VERSION_PROPERTY_QUALIFIER),
        SPQ(SUBSET_PROPERTY_QUALIFIER),
        SVQ(SUBSET_VERSION_PROPERTY_QUALIFIER),
        APQ(AUTHORITY_PROPERTY_QUALIFIER);
        
        /**
         * Bit value from the type flags; getCodeForTypeName returns it.
         */
        private int code;

        AttributeType(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    };

    /**
     * Wraps an object as a non-inverse entry; the name is computed from the object.
     */
    public QualifiedObject(DTSObject obj) {
        this(obj, false);
    }
    
    /**
     * updateName needs the object set first, because for a non-null object it rebuilds the whole
     * name through getNameForObject.
     */
    public QualifiedObject(DTSObject obj, boolean inv) {
        object = obj;
        inverse = inv;
        updateName();
    }

    /**
     * The name is kept exactly as given, prefixes included, because updateName is not called here.
     * Only a leading prefix is detected, so `[Inv]x[ns]` sets inverse but `[Def]` later in the
     * string does not set defining.
     */
    public QualifiedObject(String name, int type) {
        this.name = name;
        inverse = name.startsWith(INVERSE_PREFIX);
        defining = name.startsWith(DEFINING_PREFIX);
        // Resolves with an empty default namespace, so an unresolved namespace qualifier produces
        // a null object rather than a lookup in an anonymous namespace.
        object = getObjectForName(name, type, "");

	}

    public DTSObject getObject() {
        return object;
    }

    public String getName() {
		return name;
	}

    /**
     * Setting the flag rewrites the stored name, which changes equals, hashCode and the sort
     * position of this instance. It should not be changed while the instance sits in a hashed
     * collection.
     */
    public void setInverse(boolean b) {
        inverse = b;
        updateName();
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setDefining(boolean b) {
        defining = b;
        updateName();
    }

    public boolean isDefining() {
        return defining;
    }

    /**
     * Namespace id less than 0 is a transient namespace
     */
    public boolean isAnonymous() {
        // For example, an object whose getNamespaceId() returns -1 is reported as anonymous. An
        // unresolved wrapper with a null object never is.
        if (object != null) {
            if (object.getNamespaceId() < 0) {
                return true;
            }
        }

        return false;
    }

    public String toString() {
        return name;
    }

    /**
     * Name followed by the short type code, e.g. `Foo[NS](CP)` for a concept property; the code is
     * empty when the object is null.
     */
    String xgetTypedName() {
        return name + "(" + getTypeForObject() + ")";
    }

    /**
     * Only the full name string is compared, prefixes included. Two wrappers around different
     * objects with the same display name are equal, while `[Inv]Foo[NS]` and `Foo[NS]` are not.
     */
    public boolean equals(Object obj) {
        if (obj instanceof QualifiedObject) {
            if (((QualifiedObject)obj).getName().equals(this.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consistent with equals because both use only the name.
     */
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Orders by the qualifier first and then by the bare name, both ignoring case; `b[NS1]` sorts
     * before `a[NS2]`. A non-QualifiedObject argument raises ClassCastException from the cast.
     */
    public int compareTo(Object obj) {
        String aname = ((QualifiedObject)obj).getName();

        // Comparing the qualifier first groups entries from the same namespace together in a
        // sorted list.
        int c = getObjectSpace(name).compareToIgnoreCase(getObjectSpace(aname));
        if (c==0) {
            //same space compare name
            c = getObjectName(name).compareToIgnoreCase(getObjectName(aname));
        }
        return c ;
    }

    /**
     * The search for `[` starts at index 1 so that a leading `[Inv]` or `[Def]` bracket is
     * skipped. For `[Inv]Foo[NS1]` it finds index 8 and returns `NS1`, dropping the final
     * character.
     */
    private static String getObjectSpace(String name) {
        return name.substring(name.indexOf("[", 1)+1, name.length() -1 );
    }

    /**
     * Skips one leading prefix and stops before the qualifier bracket, so `[Def]Foo[NS1]` yields
     * `Foo`.
     */
    private static String getObjectName(String name) {
        return name.substring(name.startsWith(INVERSE_PREFIX) ? INVERSE_PREFIX.length() :
            (name.startsWith(DEFINING_PREFIX) ? DEFINING_PREFIX.length() : 0), name.indexOf("[", 1));
    }

    /**
     * Rebuilds the name from the current flags. Stripping any old prefixes first keeps repeated
     * calls from stacking markers, e.g. `[Inv]Foo[NS]` with inverse false becomes `Foo[NS]`.
     */
    private void updateName() {
        if (object==null) {
            // Without an object, the existing name is the only source. The inverse prefix is
            // stripped before the defining one, matching the order in which they are re-added
            // below.
            if (name.startsWith(INVERSE_PREFIX)) {
                name = name.substring(INVERSE_PREFIX.length());
            }
            if (name.startsWith(DEFINING_PREFIX)) {
                name = name.substring(DEFINING_PREFIX.length());
            }
        } else  {
            name = getNameForObject(object);
        }

        // The defining marker is applied first so that the inverse marker ends up outermost.
        if (defining) {
            name = DEFINING_PREFIX + name;
        }
        if (inverse) {
            name = INVERSE_PREFIX + name;
        }
    }

    /**
     * Builds the display name from the object's own name plus a qualifier chosen by its content
     * type. Namespaces append `[name]`, subsets `{name}`, authorities `<description>`. Lookup
     * failures are logged and leave empty brackets. Any other content type yields an empty string.
     */
    public static  String getNameForObject (DTSObjectRef obj) {
        String name = "";
        DTSQuery queryMgr = DTSAppManager.getQuery();
        // A version carries the id of the namespace, subset or authority it belongs to in
        // getContentId, so the qualifier is looked up from that id.
        if (obj instanceof ContentVersion) {
            ContentVersion ver = (ContentVersion)obj;

            switch (ver.getContentType()) {
                case NAMESPACE:
                    name = ver.getName(); 
                    try {
                        name += "[" + NamespaceUtility.getInstance().getNamespace(ver.getContentId()).getName() + "]"; 
                    } catch (Exception e ) {
                        name += "[]"; 
                        System.out.println("QualifiedObject.NameForObject Namespace Version Error: " + ver.getName());
                        e.printStackTrace();
                    }
                    break;

                case SUBSET:
                    name = ver.getName(); 
                    try {
                        name += "{" + queryMgr.getSubsetQuery().findSubsetById(ver.getContentId(),SubsetDescriptor.NO_ATTRIBUTES).getName() + "}"; 
                    } catch (Exception e ) {
                        name += "{}"; 
                        System.out.println("QualifiedObject.NameForObject Subset Version Error: " + ver.getName());
                        e.printStackTrace();
                    }
                    break;

                case AUTHORITY:
                    name = ver.getName(); 
                    try {
                        name += "<" + queryMgr.getNamespaceQuery().findAuthorityById(ver.getContentId(),AuthorityAttributeSetDescriptor.NO_ATTRIBUTES).getDescription() + ">"; 
                    } catch (Exception e ) {
                        name += "{}"; 
                        System.out.println("QualifiedObject.NameForObject Authority Version Error: " + ver.getName());
                        e.printStackTrace();
                    }
                    break;
            }
        } else {    
            // For ordinary objects, getNamespaceId holds the owning namespace, subset or authority
            // id, depending on the content type.
            DTSObject dtsObj = (DTSObject)obj;
            switch (dtsObj.getContentType()) {
                case NAMESPACE:
                    name = dtsObj.getName(); 
                    // A negative id marks a transient namespace, so anonymous objects get a bare
                    // name with no brackets. parseObjectName then returns null for such a name
                    // because it has no closing bracket.
                    if (dtsObj.getNamespaceId() >= 0) {
                        try {
                            name += "[" + NamespaceUtility.getInstance().getNamespace(dtsObj.getNamespaceId()).getName() + "]"; 
                        } catch (Exception e ) {
                            name += "[]"; 
                            System.out.println("QualifiedObject.NameForObject Namespace Error: " + dtsObj.getName());
                            e.printStackTrace();
                        }
                    }
                    break;

                case SUBSET:
                    name = dtsObj.getName(); 
                    try {
                        name += "{" + queryMgr.getSubsetQuery().findSubsetById(dtsObj.getNamespaceId(),SubsetDescriptor.NO_ATTRIBUTES).getName() + "}"; 
                    } catch (Exception e ) {
                        name += "{}"; 
                        System.out.println("QualifiedObject.NameForObject Subset Error: " + dtsObj.getName());
                        e.printStackTrace();
                    }
                    break;

                case AUTHORITY:
                    name = dtsObj.getName(); 
                    try {
                        name += "<" + queryMgr.getNamespaceQuery().findAuthorityById(dtsObj.getNamespaceId(),AuthorityAttributeSetDescriptor.NO_ATTRIBUTES).getDescription() + ">"; 
                    } catch (Exception e ) {
                        name += "<>"; 
                        System.out.println("QualifiedObject.NameForObject Authority Error: " + dtsObj.getName());
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return name;
    }



    /**
     * Public lookups differ only in the type mask and descriptors they pass on. This form accepts
     * any mask and requests no concept or term attributes.
     */
    public static DTSObject getObjectForName(String objname, int types, String defContent) {
       return getObjectForName(objname, types, nocasd, notasd, defContent);
    }
    /**
     * Concept-only lookup with caller-chosen concept attributes.
     */
    public static DTSObject getObjectForName(String objname, ConceptAttributeSetDescriptor casd, String defContent) {
       return getObjectForName(objname, CONCEPT, casd,  notasd, defContent);
    }
    public static DTSObject getObjectForName(String objname,  TermAttributeSetDescriptor tasd, String defContent) {
       return getObjectForName(objname, TERM, nocasd, tasd, defContent);
    }
    /**
     * Tries concepts first, then terms, each with its own descriptor.
     */
    public static DTSObject getObjectForName(String objname, ConceptAttributeSetDescriptor casd,  TermAttributeSetDescriptor tasd, String defContent) {
       return getObjectForName(objname, CONCEPT | TERM, casd, tasd, defContent);
    }

    /**
     * Resolves a qualified name to the first matching object, checking kinds in a fixed order and
     * returning as soon as one lookup returns non-null. Any exception from the queries is logged
     * and turned into a null result, as are unparseable names and names for which nothing is
     * found.
     */
    private static DTSObject getObjectForName(String oname,  int objType, ConceptAttributeSetDescriptor casd,TermAttributeSetDescriptor tasd, String defContent) {
       DTSQuery queryMgr = DTSAppManager.getQuery();

       String objname = oname;
       // Only the inverse marker is removed. A `[Def]` prefix stays part of the name that is
       // parsed and searched.
       if (objname.startsWith(INVERSE_PREFIX)) {
        objname = objname.substring(INVERSE_PREFIX.length());
       }

       // defContent is the namespace name used when the qualifier does not resolve; an empty
       // string disables that fallback.
       ParsedObject pobj = parseObjectName(objname, defContent);
       if (pobj==null) {
           return null;
       }
       String name = pobj.name;
       String content = pobj.content;
       int id = pobj.contentId;

        try {
            switch (pobj.type) {
               case NAMESPACE:
                    // The pseudo-namespace `All` is not searched. Instead a new type object with
                    // id -1 is built for the first requested kind in the order listed. A mask
                    // containing only CONCEPT, TERM or subset and authority bits matches none of
                    // these and falls through to null. For example, `Foo[All]` with
                    // CONCEPT_PROPERTY | ROLE gives a concept property type.
                    if (content.equals("All")) {
                        if ((objType & CONCEPT_PROPERTY) > 0) {
                            return new DTSPropertyType(name, -1, "", -1,  ModifiesItemType.CONCEPT);
                        } else 
                        if ((objType & TERM_PROPERTY) > 0) {
                            return new DTSPropertyType(name, -1, "", -1,  ModifiesItemType.TERM);
                        } else 
                        if ((objType & NAMESPACE_PROPERTY) > 0) {
                            return new DTSPropertyType(name, -1, "", -1,  ModifiesItemType.NAMESPACE);
                        } else 
                        if ((objType & NAMESPACE_VERSION_PROPERTY) > 0) {
                            return new DTSPropertyType(name, -1, "", -1,  ModifiesItemType.VERSION);
                        } else 
                        if ((objType & ROLE) > 0) {
                            return new DTSRoleType (name, -1, "", -1, null , null);
                        } else 
                        if ((objType & CONCEPT_ASSOCIATION) > 0) {
                            return new AssociationType (name, -1, ItemsConnected.CONCEPTS, Purpose.ARBITRARY, "");
                        } else 
                        if ((objType & TERM_ASSOCIATION) > 0) {
                            return new AssociationType (name, -1, ItemsConnected.TERMS, Purpose.ARBITRARY, "");
                        } else 
                        if ((objType & SYNONYM_ASSOCIATION) > 0) {
                            return new AssociationType (name, -1, ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM, Purpose.ARBITRARY, "");
                        } else 
                        if ((objType & CONCEPT_PROPERTY_QUALIFIER) > 0) {
                            return new QualifierType(name, -1, QualifiesItemType.CONCEPT_PROPERTY);
                        } else 
                        if ((objType & TERM_PROPERTY_QUALIFIER) > 0) {
                            return new QualifierType(name, -1, QualifiesItemType.TERM_PROPERTY);
                        } else 
                        if ((objType & CONCEPT_ASSOCIATION_QUALIFIER) > 0) {
                            return new QualifierType(name, -1, QualifiesItemType.CONCEPT_ASSOCIATION);
                        } else 
                        if ((objType & TERM_ASSOCIATION_QUALIFIER) > 0) {
                            return new QualifierType(name, -1, QualifiesItemType.TERM_ASSOCIATION);
                        } else 
                        if ((objType & NAMESPACE_PROPERTY_QUALIFIER) > 0) {
                            return new QualifierType(name, -1, QualifiesItemType.NAMESPACE_PROPERTY);
                        } else 
                        if ((objType & NAMESPACE_VERSION_PROPERTY_QUALIFIER) > 0) {
                            return new QualifierType(name, -1, QualifiesItemType.VERSION_PROPERTY);
                        }
                    }
                    else {
                        // The order of these checks sets precedence when the mask allows several
                        // kinds. With ALL, a concept named `Foo` in the namespace is returned even
                        // if a property type of the same name exists.
                        DTSConcept con;
                        if ((objType & CONCEPT) > 0) {
                            if ((con = queryMgr.getNavQuery().findConceptByName(name,id, casd )) != null) {
                                return con;
                            }
                        }

                        Term[] terms;
                        if ((objType & TERM) > 0) {
                            // Several terms can share a name; the first element of the returned
                            // array is used, and an empty array counts as not found.
                            if ((terms = queryMgr.getTermSearchQuery().findTermsByName(name,id, tasd )) != null) {
                                if (terms.length!=0) {
                                    return terms[0];
                                }
                            }
                        }

                        DTSPropertyType prop;
                        if ((objType & (CONCEPT_PROPERTY | TERM_PROPERTY | NAMESPACE_PROPERTY | NAMESPACE_VERSION_PROPERTY)) > 0) {
                            if ((prop = queryMgr.getNavQuery().findPropertyTypeByName(name,id)) != null) {
                                return prop;
                            }
                        }

                        DTSPropertyType prop1;
                        if ((objType & (SUBSET_PROPERTY | SUBSET_VERSION_PROPERTY)) > 0) {
                            if ((prop1 = queryMgr.getSubsetQuery().findSubsetPropertyTypeByName(name,id)) != null) {
                                return prop1;
                            }
                        }

                        DTSPropertyType prop2;
                        if ((objType & AUTHORITY_PROPERTY) > 0) {
                            if ((prop2 = queryMgr.getNamespaceQuery().findAuthorityPropertyTypeByName(name,id)) != null) {
                                return prop2;
                            }
                        }

                        DTSRoleType role;
                        if ((objType & ROLE) > 0) {
                            if ((role = queryMgr.getNavQuery().findRoleTypeByName(name,id)) != null) {
                                return role;
                            }
                        }

                        AssociationType assn;
                        if ((objType & (CONCEPT_ASSOCIATION | TERM_ASSOCIATION | SYNONYM_ASSOCIATION)) > 0) {
                            if ((assn = queryMgr.getAssociationQuery().findAssociationTypeByName(name,id)) != null) {
                                return assn;
                            }
                        }

                        QualifierType qual1;
                        if ((objType & (CONCEPT_PROPERTY_QUALIFIER 
                                | CONCEPT_ASSOCIATION_QUALIFIER | TERM_PROPERTY_QUALIFIER 
                                | TERM_ASSOCIATION_QUALIFIER | NAMESPACE_PROPERTY_QUALIFIER
                                | NAMESPACE_VERSION_PROPERTY_QUALIFIER
                                )) > 0) {
                            if ((qual1 = queryMgr.getAssociationQuery().findQualifierTypeByName(name,id)) != null) {
                                return qual1;
                            }
                        }

                        QualifierType qual2;
                        if ((objType & (SUBSET_PROPERTY_QUALIFIER | SUBSET_VERSION_PROPERTY_QUALIFIER 
                                )) > 0) {
                            if ((qual2 = queryMgr.getAssociationQuery().findQualifierTypeByName(name,id)) != null) {
                                return qual2;
                            }
                        }

                        //Add Auth Qualifiers too
                        QualifierType qual3;
                        if ((objType & AUTHORITY_PROPERTY_QUALIFIER) > 0) {
                            if ((qual3 = queryMgr.getAssociationQuery().findAuthorityQualifierTypeByName(name,id)) != null) {
                                return qual3;
                            }
                        }
                    }
                    // Reached when nothing matched; control continues to the null return after the
                    // switch.
                    break;

                // A subset qualifier can only name subset property types or subset qualifier
                // types, so concept and term bits are ignored here.
                case SUBSET:
                    //can't handle subset concept, handle subset property below
                    DTSPropertyType prop1;
                    if ((objType & (SUBSET_PROPERTY | SUBSET_VERSION_PROPERTY)) > 0) {
                        if ((prop1 = queryMgr.getSubsetQuery().findSubsetPropertyTypeByName(name,id)) != null) {
                            return prop1;
                        }
                    }
    
                    QualifierType qual1;
                    // Any qualifier bit enables this lookup, not only the subset ones.
                    if ((objType & QUALIFIER) > 0) {
                        if ((qual1 = queryMgr.getSubsetQuery().findSubsetQualifierTypeByName(name,id)) != null) {
                            return qual1;
                        }
                    }
                    break;

                // Authority qualifiers follow the same pattern: property types first, then
                // qualifier types for any qualifier bit.
                case AUTHORITY:
                    DTSPropertyType prop2;
                    if ((objType & AUTHORITY_PROPERTY) > 0) {
                        if ((prop2 = queryMgr.getNamespaceQuery().findAuthorityPropertyTypeByName(name,id)) != null) {
                            return prop2;
                        }
                    }

                    QualifierType qual2;
                    if ((objType & QUALIFIER) > 0) {
                        if ((qual2 = queryMgr.getAssociationQuery().findAuthorityQualifierTypeByName(name,id)) != null) {
                            return qual2;
                        }
                    }
                    break;
            } //switch
        } catch (Exception e) {
            // The name and mask are logged so the failing lookup can be identified; the method
            // then returns null.
            System.out.println("QualifiedObject.ObjectForNameError: "  + objname + "#" + objType);
            e.printStackTrace();
        }
        
        return null;
    }


    /**
     * Splits a name into bare name, qualifier text and resolved qualifier id. Returns null when
     * the name does not end in `]`, `}` or `>`, or when no matching opening bracket exists.
     * contentId stays -1 for `All` and for qualifiers that cannot be resolved.
     */
    private static ParsedObject parseObjectName(String objname, String defContent) {

        ParsedObject obj = new ParsedObject();
        Object content = null;

        //Qualified name.
        char rchar, lchar;
        // The last character alone selects the qualifier kind and the bracket pair used below.
        if (objname.endsWith("]")) {
            rchar = ']';  lchar = '[';
            obj.type = NAMESPACE;
        } else
        if (objname.endsWith("}")) {
            rchar = '}'; lchar = '{';
            obj.type = SUBSET;
        } else
        if (objname.endsWith(">")) {
            rchar = '>'; lchar = '<';
            obj.type = AUTHORITY;
        } else {
            return null;
        }

        // Walks back from the final closing bracket, stepping over each inner pair, until the
        // opening bracket that balances it is found. For `x[ns[1]]` the first step finds `[` at 4
        // and `]` at 6, so the loop continues. The next step finds `[` at 1 and no `]`, giving
        // lpos 1 and content `ns[1]`. For `a[b]c[ns]` it stops at once with lpos 5, name `a[b]c`.
        int lpos = -1, rpos = objname.lastIndexOf(rchar);
        if (rpos == objname.length() -1) {
            lpos = rpos;
            do {
                lpos = objname.lastIndexOf(lchar, lpos-1);
                rpos = objname.lastIndexOf(rchar, rpos-1);
            } while (rpos > 0 && rpos > lpos);
        }

        // A name such as `abc]` has no opening bracket, so lpos becomes -1 and the name is
        // rejected.
        if (lpos<0) {
            System.out.println("QualifiedObject.poorly formed name: " + objname + " rb=" + rpos + " lb=" + lpos);
            return null;
        }

        // The qualifier text excludes both brackets, and the bare name is everything before the
        // opening bracket, including any earlier bracketed parts.
        obj.content = objname.substring(lpos+1, objname.length() - 1);
        obj.name = objname.substring(0, lpos);
        obj.contentId = -1;

        //find the namespace id/name
        switch (obj.type) {
            case NAMESPACE:
                // `All` is a pseudo-namespace with no id; getObjectForName handles it by building
                // new type objects instead of querying.
                if (!obj.content.equals("All")) {
                    content = TQLUtils.getNamespace(obj.content);
                    if (content != null) {
                        obj.contentId = ((Namespace)content).getId();
                    }
                }
                break;
            
            case SUBSET:
                content = TQLUtils.getSubset(obj.content);
                if (content != null) {
                    obj.contentId = ((Subset)content).getId();
                }
                break;

                case AUTHORITY:
                content = TQLUtils.getAuthority(obj.content);
                if (content != null) {
                    obj.contentId = ((Authority)content).getId();
                }
                break;

        }

        //If not found, use default...
        if (content == null && !defContent.equals("") && obj.type==NAMESPACE && !obj.content.equals("All")) {
            //Try Anonymous namespace
            obj.name = objname;
            // Fallback for an unresolved namespace qualifier when a default is given. The whole
            // original string, brackets included, becomes the name to search in the default
            // namespace: `Foo[Bar]` with default `Anon` is looked up as `Foo[Bar]` in `Anon`.
            obj.content = defContent;
            obj.contentId = getNamespace(defContent).getId();
        }
        
        return obj;
    }

    /**
     * Memoises TQLUtils.getNamespace by name. A null result is cached too, since containsKey is
     * true once put runs, so a name that failed once is not looked up again.
     */
    private static Namespace getNamespace(String name) {
        // The containsKey check, not a null test, decides whether to query, so null entries are
        // reused as well.
        if (!spaceMap.containsKey(name)) {
            Namespace space = TQLUtils.getNamespace(name);
            spaceMap.put(name, space);
        }
        return spaceMap.get(name);
    }

    /**
     * Value returned is the BIT value of the type that
     * the type object represents
     */
    public static int getCodeForTypeName(String name) {
        // Matches the enum constant names ignoring case, so `cpq` and `PQ` both give 8192. An
        // unknown name gives -1, which callers must not treat as a mask, because -1 has every bit
        // set.
        for (AttributeType type : AttributeType.values()) {
            if (type.toString().equalsIgnoreCase(name)) {
                return type.getCode();
            }
        }
        // no type was found so return a -1
        return -1;
    }
    
    /**
     * Returns the long AttributeType code matching the object's class and the kind it attaches to,
     * "" for no object, and "?" for anything unrecognised.
     */
    private String getTypeForObject() {
        if (object == null) {
            return "";
        }
        // Checked in the same broad order as the lookups in getObjectForName: concepts, terms,
        // property types, associations, roles, qualifiers.
        if (object instanceof DTSConcept) {
           return "C";
        }
        if (object instanceof Term) {
           return "T";
        }

        if (object instanceof DTSPropertyType) {
           DTSPropertyType p = (DTSPropertyType)object;
           ModifiesItemType mod = p.getAttachesTo();
           if (mod.equals(ModifiesItemType.CONCEPT)) {
               return "CP";
           }
           if (mod.equals(ModifiesItemType.TERM)) {
               return "TP";
           }
           if (mod.equals(ModifiesItemType.NAMESPACE)) {
               return "NP";
           }
           if (mod.equals(ModifiesItemType.VERSION)) {
               return "NVP";
           }
           if (mod.equals(ModifiesItemType.SUBSET)) {
               return "SP";
           }
           if (mod.equals(ModifiesItemType.SUBSET_VERSION)) {
               return "SVP";
           }
           if (mod.equals(ModifiesItemType.AUTHORITY)) {
               return "AP";
           }
        }

        if (object instanceof AssociationType) {
           AssociationType a = (AssociationType)object;
           ItemsConnected ic = a.getItemsConnected();
           if (ic.equals(ItemsConnected.CONCEPTS)) {
               return "CA";
           }
           if (ic.equals(ItemsConnected.TERMS)) {
               return "TA";
           }
           if (ic.equals(ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM)) {
               return "SA";
           }
        }

        if (object instanceof DTSRoleType) {
            return "R";
        }

        if (object instanceof QualifierType) {
            QualifierType q = (QualifierType)object;
            QualifiesItemType qt = q.getQualifies();
           if (qt.equals(QualifiesItemType.CONCEPT_PROPERTY)) {
               return "CPQ";
           }
           if (qt.equals(QualifiesItemType.TERM_PROPERTY)) {
               return "TPQ";
           }
           if (qt.equals(QualifiesItemType.NAMESPACE_PROPERTY)) {
               return "NPQ";
           }
           if (qt.equals(QualifiesItemType.VERSION_PROPERTY)) {
               return "NVQ";
           }
           if (qt.equals(QualifiesItemType.SUBSET_PROPERTY)) {
               return "SPQ";
           }
           if (qt.equals(QualifiesItemType.SUBSET_VERSION_PROPERTY)) {
               return "SVQ";
           }
           if (qt.equals(QualifiesItemType.AUTHORITY_PROPERTY)) {
               return "APQ";
           }
           if (qt.equals(QualifiesItemType.CONCEPT_ASSOCIATION)) {
               return "CAQ";
           }
           if (qt.equals(QualifiesItemType.TERM_ASSOCIATION)) {
               return "TAQ";
           }
        }

        // Also reached for a property, association or qualifier type whose attachment kind is none
        // of those listed.
        return "?";
    }





    /**
     * Result holder for parseObjectName: type is one of the private NAMESPACE, SUBSET or AUTHORITY
     * codes, and contentId is -1 when the qualifier was not resolved.
     */
    private static class ParsedObject {
        int type;
        String name, content;
        int contentId;
    }
}
