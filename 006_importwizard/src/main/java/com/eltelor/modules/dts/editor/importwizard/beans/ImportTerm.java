package com.eltelor.modules.dts.editor.importwizard.beans;

import com.eltelor.dts.client.common.ItemStatus;

import java.util.Vector;

/**
 * Encapsulates a DTS term for import
 */
public class ImportTerm {

    // Fields
    String namespace = "";
    String name = "";
    String code = "";
    String id = "";
    String status = "";

    /**
     * A term has only synonyms, properties and associations, with no hierarchy or role lists. Each
     * vector is returned live.
     */
    Vector<ImportSynonym> syns = new Vector<ImportSynonym>();
    Vector<ImportProperty> props = new Vector<ImportProperty>();
    Vector<ImportAssociation> assns = new Vector<ImportAssociation>();

    // Constructor
    public ImportTerm() { }

    // Get/Set Methods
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
     * This mirrors ImportConcept: an empty status means ACTIVE, other text is matched without
     * regard to case, and an unknown value returns null.
     */
    public ItemStatus getItemStatus() {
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

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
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
     * returns a vector of <code>ImportSynonym</code>
     * 
     * @return      a vector of <code>ImportSynonym</code>
     */
    public Vector<ImportSynonym> getSynonyms() {
        return syns;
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
     * returns a vector of <code>ImportProperty</code>
     * 
     * @return      a vector of <code>ImportProperty</code>
     */
    public Vector<ImportProperty> getProperties() {
        return props;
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
     * returns a vector of <code>ImportAssociation</code>
     * 
     * @return      a vector of <code>ImportAssociation</code>
     */
    public Vector<ImportAssociation> getAssociations() {
        return assns;
    }

}
