package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.modules.dts.editor.plugin.QualifiedObject;

/**
 * Represents a mapping between a column in an EXCEL spreadsheet and a single export modification primitive.
 */
public class ExportField {

    /**
     * prefix used for defining attribute names 
     */
    public static String DEFINING_PREFIX = "[def]";


    /**
     * Type of operation that will be performed on the given concept.
     */
    public enum ModOp {
        KEY ("KEY"),                // primary key
        INSERT ("I&F"),             // insert and fill.  add row and populate all (or only) empty cells
        FILL ("F"),                 // fill.  fills only empty cells   
        ;

        private ModOp(String t) {
            text = t;
        }
        private String text;
        public String toString() {
            return text;
        }
    }


    /**
     * Identifies whether this is a association or property modification.
     */
    public enum ModType {
        //This is a matching list of modifications types documented in the spreadsheet format.
        VALUE ("V", "Value"),                           // E->P name (any type)
        CONCEPT_NAME ("CN", "Concept Name"),            // E->SPECIAL DE-PERSISTED
        CONCEPT_STATUS ("CS", "Status"),                // E->SPECIAL
        CONCEPT_CODE ("CC", "Concept Code"),            // E->SPECIAL
        CONCEPT_ID ("CI", "Concept Id"),                // E->SPECIAL
        PREFERRED_NAME ("PN", "Preferred Name"),        // E->SPECIAL PERSISTED
        RESOLVED_NAME ("RN", "Resolved Name"),          // E->SPECIAL READ CONFLICT
        SYNONYM ("S", null),                            // E->P (syn)
        PROPERTY ("P", null),                           // E->P (prop)
        ASSOCIATION ("A", null),                        // E->P (assn)
        INV_ASSOCIATION ("IA", null),                   // E->P (assn) CANNOT FILL -- inverted product or inv assn
        ROLE ("R", null),                           // E->P (role), E.ROLE* -> P (same), HD.ROLE* -> P (same), HD.ROLE**, E.ROLE** -> P (sub)
        INV_ROLE ("IR", null),                   // E->P (inv role), E.ROLE** -> P (super)
        DEF_CONCEPT ("DC", "Defining Concept"),                             // E.ROLE* - operation is concept-valued at role
        DEF_ROLE ("DR", null),                             // E.ROLE* -> P (same), HD.ROLE* -> P (same)IR  - operation is role-valued (from key)  
        SUPERCONCEPT ("SP", "Superconcept"),            // E->S DE-PERSISTED~
        SUBCONCEPT ("SB", "Subconcept"),                 // E->I
        PROP_QUALIFIER ("PQ", null),                    // E->P (qual OR prop)
        ASSN_QUALIFIER ("AQ", null),                    // E->P (qual OR assn)
        ;
        /**
         * The text is matched exactly by getTypeByName and written by toString. The label is only
         * used by getModLabel, for types that need no attribute name or for fixed display types.
         */
        private ModType(String t, String l) {
       	    text = t;
       	    label = l;
       	}
        private String text;
        private String label;
        /**
         * Fixed types act on a built-in part of the concept rather than on a named attribute, so
         * they never need an attribute name.
         */
        boolean isFixedType() {return (equals(VALUE) || equals(CONCEPT_NAME) || equals(CONCEPT_STATUS) || equals(CONCEPT_CODE) || equals(CONCEPT_ID) ||      equals(PREFERRED_NAME) || equals(RESOLVED_NAME));}
        boolean isDisplayable() {return (equals(PROPERTY) || equals(ASSOCIATION) || equals(INV_ASSOCIATION));}
        boolean isConceptValued() {return (equals(DEF_CONCEPT) || equals(DEF_ROLE) || equals(ROLE) || equals(INV_ROLE) || equals(SUPERCONCEPT) || equals(SUBCONCEPT) || equals(ASSOCIATION) || equals(INV_ASSOCIATION));}
        /**
         * A type needs an attribute name unless it is fixed, DEF_CONCEPT, SUPERCONCEPT or
         * SUBCONCEPT. getModLabel shows the attribute string when this is true and the enum label
         * otherwise.
         */
        boolean requiresAttribute() {return (!isFixedType() && !equals(DEF_CONCEPT) && !equals(SUPERCONCEPT) && !equals(SUBCONCEPT));}
        
        public String toString() {
            return text;
        }
   	}
    
    private ModOp op;
    private ModType attrType;       // base mod type
    private String attribute;       // used to identify property/association type to modify
    private DTSObject attrObject;   // DTSObject attribute was used to find
    private ModType dispType;       // qualifier modification type 
    private String display;         // qualifier attribute to modify
    private DTSObject dispObject;   // DTSObject display was used to find
    private String column;          // column mapping (A, B, ...)
    
    /**
     * Names start as empty strings rather than null, because initialize and getModLabel call
     * equals and toString on them. op and the types stay null until set, so toString and
     * getModLabel throw NullPointerException if attrType or op is unset.
     */
    public ExportField() {
        column = "";
        op = null;
        attrType = null;
        attribute = "";
        dispType = null;
        display = "";
    }

    /**
     * @return property/role etc. name used to select objects to modify; blank for non-concept-valued attributes
     */
    public String getAttribute() {
        return attribute;
    }
    
    /**
     * @param newAttrName - property/role etc. name used to select objects to modify; blank for non-concept-valued attributes
     */
    public void setAttribute(String newAttrName) {
        // Clears the cached lookup so a stale object is never paired with a new name; initialize
        // must run again to resolve it.
        attribute = newAttrName;
        attrObject = null;
    }

    /**
     * @return DTSObject associated with the attribute name
     */
    public DTSObject getAttributeObject() {
        return attrObject;
    }


    /**
     * @return qualifier type name used to select the qualifiers to modify
     */
    public String getDisplay() {
        return display;
    }
    
    /**
     * @param newDispName - qualifier name used to select the qualifiers to modify
     */
    public void setDisplay(String newDispName) {
        // Clears the cached lookup for the same reason as setAttribute.
        display = newDispName;
        dispObject = null;
    }

    /**
     * @return DTSObject associated with the display name
     */
    public DTSObject getDisplayObject() {
        return dispObject;
    }


    /**
     * @return operation type
     */
    public ModOp getOp() {
        return op;
    }
    
    /**
     * @param newOp - operation type
     */
    public void setOp(ModOp newOp) {
        op = newOp;
    }
    
    /**
     * @param operation - the type of modification that will be performed.
     */
    public void setOp(String operation) {
        // Unknown codes give a null op, with no exception.
        op = getOpByName(operation);
    }
    
    /**
     * @return attribute type (display represents the modification to perform (fill, display, etc.) for attribute type attrType
     */
    public ModType getAttributeType() {
        return attrType;
    }

    /**
     * @param newAttrType - attribute type (display represents the modification to perform (fill, display, etc.) for attribute type attrType
     */
    public void setAttributeType(ModType newAttrType) {
        attrType = newAttrType;
    }
    
    /**
     * @param type of new attribute
     */
    public void setAttributeType(String type) {
        // Unknown codes give a null type; a later getModLabel or toString then throws
        // NullPointerException.
        attrType = getTypeByName(type);
    }

    /**
     * @return qualifier type (represents the modification to perform for qualifier type dispType)
     */
    public ModType getDisplayType() {
        return dispType;
    }

    /**
     * @param newDispType - qualifier type (represents the modification to perform for qualifier type dispType)
     */
    public void setDisplayType(ModType newDispType) {
        dispType = newDispType;
    }

    /**
     * @param type of new display
     */
    public void setDisplayType(String type) {
        dispType = getTypeByName(type);
    }

    /**
     * @return column in an excel spreadsheet associated with this ExportField
     */
    public String getColumn() {
        return column;
    }
    
    /**
     * @return 0-based number of the column in an excel spreadsheet associated with this ExportField
     */
    public int getColumnNumber() {
        return getColumnAsInt(column);
    }
    
    /**
     * @param newColumn - column in an excel spreadsheet associated with this ExportField
     */
    public void setColumn(String newColumn) {
        column = newColumn;
    }
    
    /**
     * @param newColumn - column in an excel spreadsheet associated with this ExportField
     */
    public void setColumn(int newColumn) {
        column = getColumnAsString(newColumn);
    }
    

    /**
     * @return A descriptive label to represent this Modification object in the GUI
     */
    public String getModLabel() {
        // <attr> <optional qualifier>
        StringBuffer sb = new StringBuffer();
        String label;
        // Here a null attrType throws NullPointerException. When an attribute is required, this
        // reads the attribute name, not attrObject, so initialize need not have run.
        if (!attrType.requiresAttribute()) {
            label = attrType.label;
        } else {
            label = attribute.toString();
        }
        sb.append(label);
        // VALUE and CONCEPT_NAME add nothing to the label. For other display types, a non-fixed
        // type calls toString on dispObject, which is null unless initialize resolved the display
        // first.
        if ((dispType != null) && (dispType != ModType.VALUE) && (dispType != ModType.CONCEPT_NAME)) {  // ignore display value if it is CONCEPT_NAME or VALUE
            if (dispObject instanceof QualifierType) {
                sb.append(".");
                sb.append(dispObject.toString());
            } else {
                sb.append("->");
                if (dispType.isFixedType()) {
                    sb.append(dispType.label);
                } else {
                    sb.append(dispObject.toString());
                }
            }
        }
        return sb.toString();
    }
    
    // check validity of modification object 
    void initialize() throws Exception {
        if (!attribute.equals("")) {
        	// getQOType throws for types that take no lookup, such as fixed types. It throws
        	// NullPointerException if attrType is null while an attribute name is set.
        	attrObject = QualifiedObject.getObjectForName(attribute, getQOType(attrType));
        	if (attrObject == null) {
        		throw new Exception("Invalid modification. Unknown attribute '" + attribute + "'.");
        	}
        }
        if (!display.equals("")) {
        	dispObject = QualifiedObject.getObjectForName(display, getQOType(dispType));
        	if (dispObject == null) {
        		throw new Exception("Invalid modification. Unknown display attribute '" + display + "'.");
        	}
        }
    }
    
    // QualifiedObject lookup type for the given modification type
    private int getQOType(ModType type) throws Exception {
    	// These numbers are lookup categories passed to QualifiedObject.getObjectForName. SYNONYM
    	// shares its category with the association types.
    	switch (type) {
    	case SYNONYM : 
    	case ASSOCIATION :
    	case INV_ASSOCIATION :
    		return 8;
    	case PROPERTY :
    		return 4;
    	case ROLE :
    	case INV_ROLE :
    	case DEF_ROLE :
    		return 16;
    	case PROP_QUALIFIER :
    	case ASSN_QUALIFIER :
    		return 32;
    	default : 
    		throw new Exception("Invalid attribute modification. Invalid attribute type '" + type.toString() + "'.");
    	}
    }

    
    /**
     *  Print a String for this Modification object
     */
    public String toString() {
        // The fields are written colon-separated as op:column:attrType:attribute. The display pair
        // is appended only when dispType is set, and op and attrType must not be null.
        StringBuffer sb = new StringBuffer();
        sb.append(op.toString());
        sb.append(":");
        sb.append(column);
        sb.append(":");
        sb.append(attrType.toString());
        sb.append(":");
        sb.append(attribute);
        if (dispType != null) {
            sb.append(":");
            sb.append(dispType.toString());
            sb.append(":");
            sb.append(display);
        }
        return sb.toString();
    }
    
    /**
     * Converts bijective base-26 letters to a 0-based index, ignoring case. Examples: "A" gives 0,
     * "Z" gives 25, "AC" gives 1*26+3-1=28, "AAA" gives 702. Any non-letter returns -1, and an
     * empty string also gives -1.
     */
    static int getColumnAsInt(String colName) {
        int col = 0;
        for (int i = 0; i < colName.length(); i++) {
            //Change letter to number between 1 and 26
            int l = colName.toUpperCase().charAt(i) - 'A' + 1;

            if (l < 1 || l > 26)
            {
                return -1;
            }
            col = (col * 26) + l;
        }
        
        //Return back with alphabet numbering transformed to programmer column numbering (a=0, b=1...)
        return col - 1;
    }

    /**
     * This is the inverse of getColumnAsInt. It subtracts 1 after each division because there is
     * no zero digit: 28 gives rem 2, "C", then 0 gives "A", so the result is "AC". Negative input
     * returns "".
     */
    static String getColumnAsString(int colNum) {
        if (colNum < 0) {
            return "";
        }
        String code = "";
        int rem = 0;

        do {
              rem = colNum % 26;
              code = LETTERS.substring(rem, rem + 1) + code;
              // Without the -1, 26 would give "BA" instead of "AA".
              colNum = (colNum / 26) - 1;
        } while (colNum >= 0);
        return code;
    }
    static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private ModOp getOpByName(String name) {
        for (ModOp op : ModOp.values()) {
            if (op.toString().equals(name)) {
                return op;
            }
        }
        return null;
    }

    private ModType getTypeByName(String name) {
        for (ModType type : ModType.values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        return null;
    }

    // test harness
    public static void main(String[] args) {
        String[] test = {"A", "c", "x", "z", "ac", "zz", "aaa", "9"};
        for (String s : test) {
            System.out.println(s + " = " + getColumnAsInt(s) + " = " + getColumnAsString(getColumnAsInt(s)));
        }
    }
}
