/*
 * Holds one property type read for an import as mutable strings that all start empty. The Content
 * and Namespace accessor pairs read and write the same field, so a value set through either pair
 * is returned by both.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates a DTS property type for import; type is the modifies-item code C/T/N/V/S/R
 */
public class ImportPropType {

    // Fields; content backs both the Content and the Namespace accessors
    String content = "";
    String name = "";
    String code = "";
    String id = "";
    /**
     * Kept as the raw code text; nothing here checks it against the allowed codes.
     */
    String type = "";
    String validator = "";
    String size = "";
    String word = "";

    // Constructor
    public ImportPropType() { }

    // Get/Set Methods
    public String getContent() {
        return content;
    }

    public void setContent(String s) {
        this.content = s;
    }

    /**
     * Returns the content field, so after setContent("X") this also returns "X".
     */
    public String getNamespace() {
        return content;
    }

    /**
     * Overwrites content, replacing any value set through setContent.
     */
    public void setNamespace(String s) {
        this.content = s;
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

    public String getValidator() {
        return validator;
    }

    public void setValidator(String s) {
        this.validator = s;
    }

    /**
     * Size stays as text; it is not parsed or checked as a number here.
     */
    public String getSize() {
        return size;
    }

    public void setSize(String s) {
        this.size = s;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String s) {
        this.word = s;
    }

}
