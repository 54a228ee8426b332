package com.eltelor.modules.dts.editor.importwizard.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates an importable data object representing an element in the
 * delimited files imported.
 */
public class ImportField {

    /**
     * The int on each constant is its qualifier override code, and 0 means no override. The code
     * is the QualifiedObject type its type name is looked up as, so SYNONYM shares ASSOCIATION's
     * 8 (synonym types are association types) and CONCEPT_KEY and DEF_CONCEPT both use 1.
     */
    public static enum Type {
        // Metadata Fields
        SELECT_KEY("Select Key Type", 0), 
            SELECT_ATTRIBUTE("Select Attribute Type", 0), 
            ACTION("Action", 0),
            MODIFIER("Modifier", 0),

            // Concept data
            CONCEPT_KEY("Concept Key", 1),
            TERM_KEY("Term Key", 2),
            NAME("Name", 0),
            CODE("Code", 0),
            ID("Id", 0),
            STATUS("Status", 0),
            PRIMITIVE("Primitive/Defined", 0), // Primitive or Defined
            DEF_CONCEPT("Defining Concept", 1),
            SYNONYM("Synonym", 8),
            PROPERTY("Property", 4),
            ASSOCIATION("Association", 8),
            DEF_ROLE("Defining Role", 16),
            QUALIFIER("Qualifier", 32),

            ROW_FILTER("Row Filter", 0);

        private String name; 
        private int qocode;// Qualifier override code

        private Type(String s, int i) {
            name = s;
            qocode = i;
        }

        /**
         * Returns the qualifier override code 
         * 0 indicates no qualifier override supplied
         * 
         * @return   an int qualifier override code 
         */
        public int getQOCode() {
            return qocode;
        }

        @Override
        public String toString() {
            return name;
        }
    };

    /**
     * String prefix to define the field as a defining concept field
     */	
    public static String DEFINING_PREFIX = "[def]";

    // The type object provides information about the field
    private Type type;
    // Modifier
    private String modifier;

    private String spaceParms;
    private String typeParms;
    private String groupParms;
    private String valueParms;

    private List<ImportFieldQualifier> qualifiers;

  
    /**
     * Instantiates an empty <code>ImportField</code>. 
     */
    public ImportField() {
        // A field built this way has a null type, so getTypeName throws until a type is set.
        this(null);
    }

    /**
     * Instantiates an <code>ImportField</code> of the given <code>Type</code>. 
     * 
     * @param t <code>Type</code> representing an element in the delimited file
     */
    public ImportField(Type t) {
        type = t;
        modifier = "";
        spaceParms = "";
        typeParms = "";
        groupParms = "";
        valueParms = "";
        qualifiers = new ArrayList<ImportFieldQualifier>();

    }

    /**
     * set attribute on parms
     * first look up name to see if it is a valid Type
     * if not, it the value for the constant value Attribute field type 
     * 
     * @param name  String name
     */
    public void setAttribute(String name) {
        // The name is matched exactly, with case, against a Type display name such as "Concept
        // Key". Any other text becomes a constant-value attribute, for example name Foo gives
        // typeParms /V="Foo".
        if(getTypeForName(name) != null){
            type = getTypeForName(name);
        } else {
            typeParms = "/V=\"" + name + "\"";
        }
    }

    // Get/Set Methods
    /**
     * returns the <code>Type</code> of the field
     * 
     * @return      the <code>Type</code> of the field
     */
    public Type getType() {
        return type;
    }

    /**
     * returns the <code>Type</code> name 
     * 
     * @return      the <code>String</code> name of the Type
     */
    public String getTypeName() {
        return type.toString();
    }

    /**
     * sets the <code>Type</code> of the field 
     * 
     * @param t  <code>Type</code>
     */
    public void setType(Type t) {
        type = t;
    }

    /**
     * sets the <code>Type</code> of the field according to name
     * 
     * @param name  String name of a valid Type
     */
    public void setType(String name) {
        // An unknown name sets the type to null, unlike setAttribute, which keeps the current type
        // in that case.
        type= getTypeForName(name);
    }

    /**
     * returns the modifier for the field
     * 
     * @return      the modifier
     */
    public String getModifier() {
        return modifier;
    }

    /**
     * sets the modifier for the field
     * 
     * @param m <code>String</code> representing modifier
     */
    public void setModifier(String m) {
        modifier = m;
    }

    /**
     * returns the value for the space parms field
     * 
     * @return      the value in the space parms field
     */
    public String getSpaceParms() {
        return spaceParms;
    }

    /**
     * sets the spaceParms to the String v 
     * 
     * @param v  String
     */
    public void setSpaceParms(String v){
        spaceParms = v;
    }

    public String getTypeParms() {
        return typeParms;
    }

    /**
     * sets the typeParms to the String v 
     * 
     * @param v  String
     */
    public void setTypeParms(String v){
        typeParms = v;
    }

    /**
     * returns the String value for the synonym group parms
     * 
     * @return      the value in the group parms field
     */
    public String getGroupParms() {
        return groupParms;
    }

    /**
     * sets the group parms to parms 
     * group parms is the number for the synonym group to which this field
     * belongs; default value is ""
     * 
     * @param parms String name of group
     */
    public void setGroupParms(String parms) {
        groupParms = parms;
    }

    /**
     * create an <code>ImportFieldQualifier</code> with type parms for value
     * and add it to the qualifiers of this field;
     * ignored for synonym and defining role fields
     * 
     * @param value a <code>String</code> 
     * the qualifier type value
     */
    public void setQualifier(String value){
        // Synonym and defining role fields take no qualifiers, and for them setQualParms stores
        // group parms instead.
        if(type == Type.SYNONYM || type == Type.DEF_ROLE){
            return;
        }
        System.out.println("setting qualifier="+value);
        ImportFieldQualifier qualifier = new ImportFieldQualifier();
        // The value is wrapped as /V="value" with no escaping, so a quote inside the value ends up
        // inside the quotes.
        qualifier.setTypeParms("/V=\""+value+"\"");
        addQualifier(qualifier);
    }

    /**
     * for synonym and defining role fields sets the group parms to v;
     * otherwise sets the value parms of the single qualifier on this field to v 
     * 
     * @param v a <code>String</code> 
     * the parms value
     */
    public void setQualParms(String v){
        if(type == Type.SYNONYM || type == Type.DEF_ROLE){
            setGroupParms(v);
        } else {
            // Value parms are applied only when exactly one qualifier exists. With zero or several
            // qualifiers the value is dropped and only a message is printed.
            if(this.qualifiers.size() == 1){
                ImportFieldQualifier qualifier = this.qualifiers.get(0);
                qualifier.setValueParms(v);
            } else {
                System.out.println("ImportField."+"no qualifier present for qualParms");
            }
        }
    }

    public String getValueParms() {
        return valueParms;
    }

    public void setValueParms(String v){
        valueParms = v;
    }

    /**
     * returns the list of associated qualifiers
     * 
     * @return      the list of qualifiers
     */
    public List<ImportFieldQualifier> getQualifiers() {
        return qualifiers;
    }

    /**
     * Add a qualifier to the field
     * 
     * @param q a <code>ImportFieldQualifier</code> 
     */
    public void addQualifier(ImportFieldQualifier q) {
        qualifiers.add(q);
    }

    /**
     * This returns null when no display name matches, including for a null name.
     */
    public static Type getTypeForName(String name){
        for(Type t:Type.values()){
            if(t.toString().equals(name)){
                return t;
            }
        }
        return null;
    }
}
