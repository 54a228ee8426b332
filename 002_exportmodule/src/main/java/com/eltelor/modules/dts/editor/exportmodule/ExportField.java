/*
 * Describes one export column: which attribute to read (attrType, attribute, namespace) and how to
 * show its value (dispType, display). FieldType gives each kind a short code, used in the string
 * form, and a header label for the kinds whose header is fixed. getFieldLabel builds the column
 * header and toString builds the colon-separated string form. Two static helpers convert
 * spreadsheet-style column letters to zero-based indexes and back.
 */
package com.eltelor.modules.dts.editor.exportmodule;

public class ExportField 
{
    public static enum FieldType
    {
        VALUE("V", "Value"),
        CONCEPT_NAME("CN", "Concept Name"),
        NAMESPACE("NS", "Namespace"), 
        CONCEPT_CODE("CC", "Concept Code"), 
        CONCEPT_ID("CI", "Concept Id"),
        CONCEPT_STATUS("CS", "Concept Status"),
        KIND("K", "Concept Kind"), 
        PREFERRED_NAME("PN", "Preferred Name"), 
        RESOLVED_NAME("RN", "Resolved Name"), 
        VERSION_NAME("VN", "Version Name"),
        VERSION_DATE("VD", "Version Date"), 
        /**
         * A null label marks a kind whose header comes from the attribute or display name instead.
         */
        SYNONYM("S", null), 
        PROPERTY("P", null), 
        ASSOCIATION("A", null), 
        INV_ASSOCIATION ("IA", null), 
        ROLE("R", null), 
        INV_ROLE("IR", null),
        DEF_CONCEPT ("DC", "Defining Concept"),
        DEF_ROLE("DR", null),
        PROP_QUALIFIER("PQ", null), 
        ASSN_QUALIFIER("AQ", null), 
        SUBSET("SS", "Subset");
        
        private String text;
        private String label;
        
        FieldType(String text, String label)
        {
            this.text = text;
            this.label = label;
        }
        
        /**
         * True for the 13 kinds listed here, each of which has a non-null label used as its
         * header.
         */
        boolean isFixedType()
        {
            if (!this.equals(VALUE) &&
                !this.equals(NAMESPACE) &&
                !this.equals(CONCEPT_NAME) &&
                !this.equals(CONCEPT_CODE) &&
                !this.equals(CONCEPT_ID) &&
                !this.equals(CONCEPT_STATUS) &&
                !this.equals(KIND) &&
                !this.equals(PREFERRED_NAME) &&
                !this.equals(RESOLVED_NAME) &&
                !this.equals(VERSION_NAME) &&
                !this.equals(VERSION_DATE) &&
                !this.equals(DEF_CONCEPT) &&
                !this.equals(SUBSET))
                return false;
            return true;
        }
        
        /**
         * True only for PROPERTY, ASSOCIATION and INV_ASSOCIATION.
         */
        boolean isDisplayable()
        {
            if (!this.equals(PROPERTY) &&
                !this.equals(ASSOCIATION) &&
                !this.equals(INV_ASSOCIATION))
                return false;
            return true;
        }
        
        /**
         * True for the six kinds listed; all others give false.
         */
        boolean isConceptValued()
        {
            if (this.equals(DEF_CONCEPT) ||
                this.equals(DEF_ROLE) ||
                this.equals(ROLE) ||
                this.equals(INV_ROLE) ||
                this.equals(ASSOCIATION) ||
                this.equals(INV_ASSOCIATION))
                return true;
            return false;
        }
        
        @Override
        public String toString()
        {
            // Returns the short code, which getTypeByName matches when reading the string form
            // back.
            return text;
        }
    }
   
    private FieldType attrType;
    private String attribute;
    private String namespace;
    private FieldType dispType;
    private String display;
    
    /**
     * Index table for getColumnAsString.
     */
    static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    public ExportField()
    {
        attrType = null;
        // Empty strings rather than null, so getFieldLabel and toString can append them directly.
        attribute = "";
        namespace = "";
        dispType = null;
        display = "";
    }
    
    public String getAttribute(){return attribute;}
    public void setAttribute(String name){attribute=name;}
    
    public String getDisplay(){return display;}
    public void setDisplay(String name){display=name;}

    public FieldType getAttributeType(){return attrType;}
    public void setAttributeType(FieldType type){attrType=type;}
    public void setAttributeType(String s){attrType=getTypeByName(s);}
        
    public String getNamespace(){return namespace;}
    public void setNamespace(String space){namespace=space;}
    
    public FieldType getDisplayType(){return dispType;}
    public void setDisplayType(FieldType type){dispType=type;}
    public void setDisplayType(String s){dispType=getTypeByName(s);}

    /**
     * Needs attrType set, or it throws NullPointerException. For example, attribute "Color" of
     * kind PROPERTY in namespace "NS1" with display "source" of kind PROP_QUALIFIER gives
     * "Color[NS1].source", and an ASSOCIATION "Parent" shown as CONCEPT_CODE gives
     * "Parent->Concept Code".
     */
    public String getFieldLabel()
    {
        StringBuffer sb = new StringBuffer();
        if (attrType.isFixedType())
            sb.append(attrType.label);
        else
        {
            sb.append(attribute.toString());
            if (!namespace.equals(""))
            {
                sb.append("[");
                sb.append(namespace);
                sb.append("]");
            }
        }
        // A null, VALUE or CONCEPT_NAME display adds no suffix.
        if (dispType != null && dispType != FieldType.VALUE &&
            dispType != FieldType.CONCEPT_NAME)
        {
            if (dispType == FieldType.ASSN_QUALIFIER ||
                dispType == FieldType.PROP_QUALIFIER)
            {
                sb.append(".");
                sb.append(display);
            }
            else
            {
                sb.append("->");
                if (dispType.isFixedType())
                    sb.append(dispType.label);
                else
                    sb.append(display);
            }
        }
        return sb.toString();
    }
    
    @Override
    public String toString()
    {
        // Attribute and namespace are joined with no separator; PROPERTY "Color" with an empty
        // namespace, no display type and empty display gives "P:Color::".
        StringBuffer sb = new StringBuffer();
        sb.append(attrType.toString());
        sb.append(":");
        sb.append(attribute);
        sb.append(namespace);
        sb.append(":");
        if (dispType != null)
            sb.append(dispType.toString());
        sb.append(":");
        sb.append(display); 
        return sb.toString();
    }
    
    /**
     * Converts column letters to a zero-based index: "A" gives 0, "Z" gives 25, and "AA" gives
     * 1*26+1-1 = 26.
     */
    static int getColumnAsInt(String col)
    {
        int n = 0;
        for (int i=0; i < col.length(); i++)
        {
            // 'A' is 65, so letters map to 1..26; any other character returns -1, and an empty
            // string also ends at -1.
            int l = col.toUpperCase().charAt(i) - 64;
            if (l < 1 || l > 26)
                return -1;
            n = n * 26 + l;
        }
        return n - 1;
    }
    
    /**
     * Inverse of getColumnAsInt: 27 takes idx 1 for "B", then col becomes 0 for "A", giving "AB";
     * a negative index gives "".
     */
    static String getColumnAsString(int col)
    {
        if (col < 0)
            return "";
        String code = "";
        do
        {
            int idx = col % 26;
            code = LETTERS.substring(idx, idx+1) + code;
            // Subtracting one makes each further letter 1-based, so 26 gives "A", then col 0 gives
            // another "A", for "AA".
            col = col/26 - 1;
        } while (col >= 0);
        return code;
    }
    
    /**
     * Matches the short code, not the enum constant name; an unknown code gives null.
     */
    private FieldType getTypeByName(String name)
    {
         for (FieldType type : FieldType.values())
            if (type.toString().equals(name))
                return type;
         return null;
    }
}
