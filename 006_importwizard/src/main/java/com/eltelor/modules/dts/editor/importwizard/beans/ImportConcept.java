package com.eltelor.modules.dts.editor.importwizard.beans;

import com.eltelor.dts.client.common.ItemStatus;

import java.util.Vector;

/**
 * Encapsulates a DTS concept for import
 */
public class ImportConcept {

    // Fields
    String namespace = "";
    String name = "";
    String code = "";
    String id = "";
    String status = "";
    /**
     * Primitive is free text, and an empty string means it was not supplied.
     */
    String primitive = "";
    String kind = "";
    /**
     * Root is kept as the text "false"/"true" rather than a boolean, and it defaults to "false".
     */
    String root = "false";

    /**
     * Each list below starts empty and is returned live by its getter, so callers share and can
     * modify these vectors.
     */
    Vector<ImportProperty> props = new Vector<ImportProperty>();
    Vector<ImportSynonym> syns = new Vector<ImportSynonym>();
    Vector<ImportAssociation> assns = new Vector<ImportAssociation>();
    /**
     * Superconcepts, subconcepts and defining concepts are held in three separate lists of the
     * same bean type. Which list an entry lands in decides its meaning.
     */
    Vector<ImportDefConcept> supers = new Vector<ImportDefConcept>();
    Vector<ImportDefConcept> subs = new Vector<ImportDefConcept>();
    Vector<ImportRole> roles = new Vector<ImportRole>();
    Vector<ImportDefConcept> defCons = new Vector<ImportDefConcept>();
    Vector<ImportRole> defRoles = new Vector<ImportRole>();

    // Constructor
    public ImportConcept() { }

    // Get/Set methods
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String s) {
        this.namespace = s;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String s) {
        this.code = s;
    }

    public String getId() {
        return id;
    }

    public void setId(String s) {
        this.id = s;
    }

    public String getStatus() {
        return status;
    }

    /**
     * An empty status falls back to ACTIVE. Any other text is matched against ItemStatus names
     * without regard to case, and an unknown value yields null, so callers must check for null.
     */
    public ItemStatus getItemStatus() {
        // Only the exact empty string is treated as the default; whitespace does not count and
        // falls through to the lookup, which then returns null.
        if (this.status.equals("")) return ItemStatus.ACTIVE;
        for (ItemStatus i : ItemStatus.values()) {
            if (this.status.equalsIgnoreCase(i.toString())) {
                return i;
            }
        }
        return null;
    }

    public void setStatus(String s) {
        this.status = s;
    }

    public String getPrimitive() {
        return primitive;
    }

    public void setPrimitive(String s) {
        this.primitive = s;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String s) {
        this.kind = s;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String s) {
        this.root = s;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
    }

    /**
     * returns a vector of <code>ImportSynonym</code>
     * 
     * @return      a vector of <code>ImportSynonym</code>
     */
    public Vector<ImportSynonym> getSynonyms() {
        return syns;
    }

    /**
     * saves a <code>ImportSynonym</code> 
     * 
     * @param  syn <code>ImportSynonym</code>
     */
    public void saveSynonym(ImportSynonym syn) {
        syns.add(syn);
    }

    /**
     * returns a vector of <code>ImportProperty</code>
     * 
     * @return      a vector of <code>ImportProperty</code>
     */
    public Vector<ImportProperty> getProperties() {
        return props;
    }

    /**
     * saves a <code>ImportProperty</code> 
     * 
     * @param  prop <code>ImportProperty</code>
     */
    public void saveProperty(ImportProperty prop) {
        props.add(prop);
    }

    /**
     * returns a vector of <code>ImportAssociation</code>
     * 
     * @return      a vector of <code>ImportAssociation</code>
     */
    public Vector<ImportAssociation> getAssociations() {
        return assns;
    }

    /**
     * saves a <code>ImportAssociation</code> 
     * 
     * @param  assn <code>ImportAssociation</code>
     */
    public void saveAssociation(ImportAssociation assn) {
        assns.add(assn);
    }

    /**
     * returns a vector of <code>ImportDefConcept</code>
     * 
     * @return      a vector of <code>ImportDefConcept</code>
     */
    public Vector<ImportDefConcept> getSuperconcepts() {
        return supers;
    }

    /**
     * saves a <code>ImportDefConcept</code> 
     * 
     * @param  con <code>ImportDefConcept</code>
     */
    public void saveSuperconcept(ImportDefConcept con) {
        supers.add(con);
    }

    /**
     * returns a vector of <code>ImportDefConcept</code>
     * 
     * @return      a vector of <code>ImportDefConcept</code>
     */
    public Vector<ImportDefConcept> getSubconcepts() {
        return subs;
    }

    /**
     * saves a <code>ImportDefConcept</code> 
     * 
     * @param  con <code>ImportDefConcept</code>
     */
    public void saveSubconcept(ImportDefConcept con) {
        subs.add(con);
    }

    /**
     * returns a vector of <code>ImportRole</code>
     * 
     * @return      a vector of <code>ImportRole</code>
     */
    public Vector<ImportRole> getRoles() {
        return roles;
    }

    /**
     * saves a <code>ImportRole</code> 
     * 
     * @param  role <code>ImportRole</code>
     */
    public void saveRole(ImportRole role) {
        roles.add(role);
    }

    /**
     * returns a vector of <code>ImportDefConcept</code>
     * 
     * @return      a vector of <code>ImportDefConcept</code>
     */
    public Vector<ImportDefConcept> getDefConcepts() {
        return defCons;
    }

    /**
     * saves a <code>ImportDefConcept</code> 
     * 
     * @param  con <code>ImportDefConcept</code>
     */
    public void saveDefConcept(ImportDefConcept con) {
        defCons.add(con);
    }

    /**
     * returns a vector of <code>ImportRole</code>
     * 
     * @return      a vector of <code>ImportRole</code>
     */
    public Vector<ImportRole> getDefRoles() {
        return defRoles;
    }

    /**
     * saves a <code>ImportRole</code> 
     * 
     * @param  role <code>ImportRole</code>
     */
    public void saveDefRole(ImportRole role) {
        defRoles.add(role);
    }

}
