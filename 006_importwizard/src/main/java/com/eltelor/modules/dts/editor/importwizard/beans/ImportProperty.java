/*
 * Holds one property read for import: its name, value, a content string, its source given by
 * namespace, subset, version, name and code, and a list of qualifiers. Every string starts empty.
 * Qualifiers can only be appended and are handed out as the live vector.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

import java.util.Vector;

/**
 * Encapsulates an importable DTS property for import
 */
public class ImportProperty {

    String content = "";
    String name = "";
    String value = "";
    String fromNamespace = "";
    String fromSubset = "";
    String fromVersion = "";
    String fromName = "";
    String fromCode = "";

    Vector<ImportQualifier> quals = new Vector<ImportQualifier>();

    public ImportProperty() { }

    /**
     * Reads the content field rather than a separate namespace; setNamespace likewise writes
     * content, so the namespace and content accessor pairs act on the same value.
     */
    @Deprecated
    public String getNamespace() {
        return content;
    }

    public void setNamespace(String namespace) {
        this.content = namespace;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String s) {
        this.value = s;
    }

    public String getFromNamespace() {
        return fromNamespace;
    }

    public void setFromNamespace(String s) {
        fromNamespace = s;
    }

    public String getFromSubset() {
        return fromSubset;
    }

    public void setFromSubset(String s) {
        fromSubset = s;
    }
    
    public String getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(String s) {
        fromVersion = s;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String s) {
        fromName = s;
    }

    public String getFromCode() {
        return fromCode;
    }

    public void setFromCode(String s) {
        fromCode = s;
    }

    /**
     * saves a <code>ImportQualifier</code> 
     * 
     * @param  qual <code>ImportQualifier</code> 
     */
    public void saveQualifier(ImportQualifier qual) {
        // Appends with no null or duplicate check.
        quals.add(qual);
    }

    /**
     * returns a vector of <code>ImportQualifier</code>
     * 
     * @return      a vector of <code>Import Qualifier</code>
     */
    public Vector<ImportQualifier> getQualifiers() {
        // Returns the live vector rather than a copy, so callers can change this property's
        // qualifiers through it.
        return quals;
    }

}
