/*
 * Pairs a display name with a DTSObject and one of sixteen single-bit type codes, and supplies
 * static lookups and predicates over those codes. Three parallel arrays, indexed alike, map each
 * code to a full name and a short abbreviation, and the lookups scan them linearly. The instance
 * predicates just pass the stored type to the static ones. The display text is the name plus any
 * abbreviation in parentheses, and ordering compares that text.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.dts.client.common.DTSObject;

public class AttributeObject implements Comparable {

    public static String PRIMITIVE = "Primitive";
    public static String DEFINED = "Defined";

    // types
    public static final int NAME_TYPE               = 0x0001;
    /**
     * The codes run 0x0001 to 0x8000, one bit each, but every lookup compares with ==, so a
     * combined value such as 0x0003 matches no entry.
     */
    public static final int CODE_TYPE               = 0x0002;
    public static final int ID_TYPE                 = 0x0004;
    public static final int SYNONYM_TYPE            = 0x0008;
    public static final int PROPERTY_TYPE           = 0x0010;
    public static final int ASSOCIATION_TYPE        = 0x0020;
    public static final int INV_ASSOCIATION_TYPE    = 0x0040;
    public static final int PROP_QUALIFIER_TYPE     = 0x0080;
    public static final int ASSN_QUALIFIER_TYPE     = 0x0100;
    public static final int ROLE_TYPE               = 0x0200;
    public static final int DEFINING_ROLE_TYPE      = 0x0400;
    public static final int DEFINING_CONCEPT_TYPE   = 0x0800;
    public static final int PRIMITIVE_TYPE          = 0x1000;
    public static final int KIND_TYPE               = 0x2000;
    public static final int ROLE_MODIFIER_TYPE      = 0x4000;
    public static final int ROLE_GROUP_TYPE         = 0x8000;

    /**
     * Must equal the length of each array below; the entries at one index describe the same type,
     * e.g. index 6 is INV_ASSOCIATION_TYPE, "Inverse Association", abbreviation "A".
     */
    private static final int NUM_TYPES = 16;
    private static String TYPE_NAMES[] = {
        "Name", "Code", "Id", "Synonym", "Property",
        "Association", "Inverse Association", "Property Qualifier", "Association Qualifier",
        "Role", "Defining Role", "Defining Concept",
        "Primitive/Defined", "Kind", "Role Modifier", "Role Group" };
    /**
     * An empty abbreviation makes toString show the bare name; association and inverse association
     * share "A", so the two display alike.
     */
    private static String TYPE_ABBRS[] = {
        "", "", "", "S", "P",
        "A", "A", "PQ", "AQ",
        "R", "DR", "",
        "", "", "", "" };
    private static int TYPE_CODES[] = {
        NAME_TYPE, CODE_TYPE, ID_TYPE, SYNONYM_TYPE, PROPERTY_TYPE,
        ASSOCIATION_TYPE, INV_ASSOCIATION_TYPE, PROP_QUALIFIER_TYPE, ASSN_QUALIFIER_TYPE,
        ROLE_TYPE, DEFINING_ROLE_TYPE, DEFINING_CONCEPT_TYPE,
        PRIMITIVE_TYPE, KIND_TYPE, ROLE_MODIFIER_TYPE, ROLE_GROUP_TYPE };

    /**
     * Set only in the constructor; the type is not checked against the defined codes.
     */
    final String name;
	final DTSObject object;
	final int type;

	public AttributeObject(String objName, DTSObject obj, int typeCode) {
		name = objName;
		object = obj;
		type = typeCode;
	}

	public String getName() { return name; }
	public DTSObject getObject() { return object; }
	public int getType() { return type; }
    public boolean isFixedType() { return isFixedType(type); }
    public boolean isKindType() { return isKindType(type); }
    public boolean isAssociationType() { return isAssociationType(type); }
    public boolean isSynonymType() { return isSynonymType(type); }
    public boolean isConceptTermValued() { return isConceptTermValued(type); }
    public boolean isQualifierType() { return isQualifierType(type); }
    public boolean isReadOnly(int uid) { return isReadOnly(object, type, uid); }

    // show name and abbreviation (for types which have distinct abbreviations)
	public String toString() {
		// Example: name "Finding" with PROPERTY_TYPE gives "Finding (P)", while NAME_TYPE has an
		// empty abbreviation and gives just "Finding".
		String abbr = getAbbreviationForType(type);
		return name + (abbr.equals("") ? "" : " (" + abbr + ")");
	}


	/**
	 * Orders by display text, so equal names sort by their abbreviation suffix; the other object
	 * may be of any class because only its toString is used.
	 */
	public int compareTo(Object other) {
		return this.toString().compareTo(other.toString());
	}


	public static String getNameForType(int type) {
        int i=0;
// If no code matches, the loop ends with i equal to NUM_TYPES and the empty string is returned.
ETC:    for (i = 0; i < NUM_TYPES; i++) {
            if (type == TYPE_CODES[i]) break ETC;
        }
        return (i < NUM_TYPES) ? TYPE_NAMES[i] : "";
    }

    // get abbreviation for a type, used for display purposes. Note that abbreviations are only defined for
    // a few select types.
	private static String getAbbreviationForType(int type) {
        int i=0;
ETC:    for (i = 0; i < NUM_TYPES; i++) {
            if (type == TYPE_CODES[i]) break ETC;
        }
        return (i < NUM_TYPES) ? TYPE_ABBRS[i] : "";
    }

	/**
	 * Matches full names ignoring case, e.g. "property qualifier" gives 0x0080; an unknown name
	 * gives 0, which is no defined code.
	 */
	public static int getTypeForName(String typeName) {
        int i=0;
ETC:    for (i = 0; i < NUM_TYPES; i++) {
            if (typeName.equalsIgnoreCase(TYPE_NAMES[i])) break ETC;
        }
        return (i < NUM_TYPES) ? TYPE_CODES[i] : 0;
	}


    // some routine help determine various qualities of the type
    public static boolean isFixedType(int type) {
		if (type == NAME_TYPE || type == CODE_TYPE || type == ID_TYPE) {
			return true;
        }
        return false;
    }

    public static boolean isSynonymType(int type) {
        if (type == SYNONYM_TYPE) {
            return true;
        }
        return false;
    }

    public static boolean isKindType(int type) {
        if (type == KIND_TYPE) {
            return true;
        }
        return false;
    }

    public static boolean isAssociationType(int type) {
        if (type == ASSOCIATION_TYPE || type == INV_ASSOCIATION_TYPE) {
            return true;
        }
        return false;
    }

    /**
     * True for seven types: Name, Synonym, both association directions, Role, Defining Role and
     * Defining Concept.
     */
    public static boolean isConceptTermValued(int type) {
		if (type == NAME_TYPE || type == SYNONYM_TYPE ||
			type == ASSOCIATION_TYPE || type == INV_ASSOCIATION_TYPE ||
    		type == ROLE_TYPE || type == DEFINING_ROLE_TYPE || type == DEFINING_CONCEPT_TYPE) {
			return true;
		}
		return false;
    }

    public static boolean isQualifierType(int type) {
        if (type == ROLE_MODIFIER_TYPE || type == PROP_QUALIFIER_TYPE || type == ASSN_QUALIFIER_TYPE) {
            return true;
        }
        return false;
    }

    /**
     * The checks run in order, so a defining role is always editable, even from another namespace,
     * and kind and role group are always read-only; any other type is read-only when the object's
     * namespace id differs from uid. Only those other types call into obj.
     */
    public static boolean isReadOnly(DTSObject obj, int type, int uid) {
    	if (type == DEFINING_ROLE_TYPE) return false;
        if (type == KIND_TYPE) return true;

        if (type == ROLE_GROUP_TYPE) return true;

		if (obj.getNamespaceId() != uid) return true;

		return false;
	}

    /**
     * Returns true for Property, both association types, Role, Defining Role, Role Group, and any
     * code not defined here.
     */
    public static boolean allowsSubelements(int type) {
        if (isFixedType(type)) return false;
        if (isQualifierType(type)) return false;
        if (type == PRIMITIVE_TYPE) return false;
        if (type == KIND_TYPE) return false;

        if (type == DEFINING_CONCEPT_TYPE) return false;

        if (type == SYNONYM_TYPE) return false;

        return true;
	}

    /**
     * Gives the heading for child items; a code that passes allowsSubelements but has no case
     * here, such as 0, falls through to "".
     */
    public static String getSubelementName(int type) {
        if (!allowsSubelements(type)) return "";
        if (type == PROPERTY_TYPE) return "Qualifiers";
        if (type == ASSOCIATION_TYPE || type == INV_ASSOCIATION_TYPE) return "Qualifiers";
        if (type == ROLE_TYPE || type == DEFINING_ROLE_TYPE) return "Modifiers";
        if (type == ROLE_GROUP_TYPE) return "Roles";
        return "";
	}
}
