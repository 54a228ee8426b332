package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates the namespace header of an XML terminology file for import
 */
public class ImportNamespace {

    // Fields; the type holds the NamespaceType text (ONTYLOG, ONTYLOG_EXTENSION, THESAURUS)
    String name = "";
    /**
     * All fields start empty. The type is kept as plain text, so it is not checked against the
     * three NamespaceType names here.
     */
    String type = "";
    String id = "";
    String code = "";
    String linkedTo = "";
    String version = "";

    // Constructor
    public ImportNamespace() { }

    // Get/Set Methods
    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
    }

    public String getType() {
        return type;
    }

    public void setType(String s) {
        this.type = s;
    }

    public String getId() {
        return id;
    }

    public void setId(String s) {
        this.id = s;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String s) {
        this.code = s;
    }

    public String getLinkedTo() {
        return linkedTo;
    }

    public void setLinkedTo(String s) {
        this.linkedTo = s;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The version is text, not a number, and is stored as given.
     */
    public void setVersion(String s) {
        this.version = s;
    }

}
