/*
 * Holds one subset header read for an import as mutable strings that all start empty. No field is
 * parsed or validated here, so whatever text the reader stores is what callers get back.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates the subset header of an XML terminology file for import
 */
public class ImportSubset {

    // Fields; the expression holds the DtsSubsetExpression XML text
    String name = "";
    String id = "";
    String description = "";
    /**
     * Stored as unparsed text; the subset expression is not checked or interpreted in this class.
     */
    String expression = "";
    String version = "";
    /**
     * Kept as a string with no fixed set of values enforced here.
     */
    String subsetView = "";

    // Constructor
    public ImportSubset() { }

    // Get/Set Methods
    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
    }

    public String getId() {
        return id;
    }

    public void setId(String s) {
        this.id = s;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String s) {
        this.description = s;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String s) {
        this.expression = s;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String s) {
        this.version = s;
    }

    public String getSubsetView() {
        return subsetView;
    }

    public void setSubsetView(String s) {
        this.subsetView = s;
    }

}
