package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates a DTS defining concept for import
 */
public class ImportDefConcept {

    // Fields
    String namespace = "";
    /**
     * Namespace and name together identify a defining concept; both default to "".
     */
    String name = "";

    // Constructor
    public ImportDefConcept() { }

    // Get/Set Methods
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String s) {
        this.namespace = s;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
    }

}
