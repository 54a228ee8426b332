/*
 * Holds one synonym read for import: its own namespace and name, a preferred flag, the from end
 * given by namespace and name, and the to end given by namespace, name and code. Every value is
 * stored and returned unchanged.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates a DTS synonym for import
 */
public class ImportSynonym {

    // Fields
    String namespace = "";
    String name = "";
    /**
     * The preferred flag is a string that defaults to "false", not a boolean. Nothing here parses
     * or checks it, so any text set is kept as it is.
     */
    String preferred = "false";
    String fromNamespace = "";
    String fromName = "";
    String toNamespace = "";
    String toName = "";
    /**
     * Unlike ImportAssociation, toCode starts empty here, so reading it before setToCode gives ""
     * rather than null.
     */
    String toCode = "";

    // Constructor
    public ImportSynonym() { }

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

    public String getPreferred() {
        return preferred;
    }

    public void setPreferred(String s) {
        this.preferred = s;
    }

    public void setName(String s) {
        this.name = s;
    }

    public String getFromNamespace() {
        return fromNamespace;
    }

    public void setFromNamespace(String s) {
        fromNamespace = s;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String s) {
        fromName = s;
    }

    public String getToNamespace() {
        return toNamespace;
    }

    public void setToNamespace(String s) {
        toNamespace = s;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String s) {
        toName = s;
    }

    public String getToCode() {
        return toCode;
    }

    public void setToCode(String s) {
        toCode = s;
    }

}
