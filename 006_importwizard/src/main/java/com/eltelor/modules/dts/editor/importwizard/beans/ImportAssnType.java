/*
 * Holds seven string properties of an association type, each starting as "" so a getter returns
 * null only after a setter stored null.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates a DTS association type for import; type is C/T/S, purpose is A/H/M
 */
public class ImportAssnType {

    // Fields
    String namespace = "";
    String name = "";
    String code = "";
    String id = "";
    String type = "";
    String purpose = "";
    String inverse = "";

    // Constructor
    public ImportAssnType() { }

    // Get/Set Methods
    public String getNamespace() {
        return namespace;
    }

    /**
     * Setters store their value as given; nothing checks the namespace, the code or the C/T/S and
     * A/H/M letters.
     */
    public void setNamespace(String s) {
        this.namespace = s;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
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

    public String getType() {
        return type;
    }

    public void setType(String s) {
        this.type = s;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String s) {
        this.purpose = s;
    }

    public String getInverse() {
        return inverse;
    }

    public void setInverse(String s) {
        this.inverse = s;
    }

}
