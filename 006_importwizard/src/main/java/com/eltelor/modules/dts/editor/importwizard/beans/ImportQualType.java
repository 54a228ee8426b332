/*
 * Holds one qualifier type read for an import as mutable strings that all start empty. Both
 * getContent and getNamespace return the single content field, and both setters overwrite it.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates a DTS qualifier type for import; type is CP/CA/TP/TA/NP/VP/SP/RP
 */
public class ImportQualType {

    // Fields; content backs both the Content and the Namespace accessors
    String content = "";
    String name = "";
    String code = "";
    String id = "";
    /**
     * Held as the raw code text; no check against the allowed codes happens here.
     */
    String type = "";
    String validator = "";

    // Constructor
    public ImportQualType() { }

    // Get/Set Methods
    public String getContent() {
        return content;
    }

    public void setContent(String s) {
        this.content = s;
    }

    /**
     * Same field as getContent, so either getter returns whatever was stored last through either
     * setter.
     */
    public String getNamespace() {
        return content;
    }

    /**
     * Overwrites content, so any earlier setContent value is lost.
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

}
