/*
 * Groups the import fields applied in one update with a single target, which is either a namespace
 * or a subset. Setting one target clears the other, so at most one of isNamespaceImport and
 * isSubsetImport is true.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

import java.util.Vector;

/**
 * Encapsulates a list of imports to perform with one update
 */
public class ImportBean {

    // Fields
    private String namespace = "";
    private String subset = "";
    private Vector<ImportField> fields = new Vector<ImportField>();

    // Constructor
    public ImportBean() { }

    // Get/Set Methods
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String n) {
        namespace = n.trim();
        subset = "";
    }

    public String getSubset() {
        return subset;
    }

    public void setSubset(String s) {
        subset = s.trim();
        namespace = "";
    }

    public Vector<ImportField> getFields() {
        return fields;
    }

    public void setFields(Vector<ImportField> v) {
        // Stores the caller's vector by reference, so later addField calls append to that same
        // vector.
        fields = v;
    }

    public void addField(ImportField f) {
        fields.addElement(f);
    }

    // Class test methods
    public boolean isNamespaceImport() {
        return !namespace.equals("");
    }

    public boolean isSubsetImport() {
        return !subset.equals("");
    }
}
