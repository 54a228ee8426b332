/*
 * Holds one Kind read for an import as plain mutable fields, each starting as an empty string or
 * false, so a getter never returns null unless a setter stored null.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates a DTS kind for import
 */
public class ImportKind {

    // Fields
    String namespace = "";
    String name = "";
    String code = "";
    String id = "";
    boolean reference = false;

    // Constructor
    public ImportKind() { }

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

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean b) {
        this.reference = b;
    }

    /**
     * Only the text "true", in any letter case, sets the flag; "yes", "1", an empty string and
     * null all clear it.
     */
    public void setReference(String s) {
        // The call is made on the literal, so a null argument gives false instead of throwing.
        this.reference = "true".equalsIgnoreCase(s);
    }

}
