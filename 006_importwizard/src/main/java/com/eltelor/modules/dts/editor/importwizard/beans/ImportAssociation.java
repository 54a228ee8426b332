/*
 * Holds one association read for import. It carries the association's own namespace and name, the
 * from and to ends each given by namespace, name and code, and a list of qualifiers. Every string
 * is stored and returned unchanged through its setter and getter, and qualifiers can only be
 * appended.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

import java.util.Vector;

/**
 * Encapsulates a DTS association for import
 */
public class ImportAssociation {

    String namespace = "";
    String name = "";
    String fromNamespace = "";
    String fromName = "";
    /**
     * Unlike the other string fields, fromCode and toCode start as null rather than empty, so
     * reading them before their setters run gives null.
     */
    String fromCode;
    String toNamespace = "";
    String toName = "";
    String toCode;

    Vector<ImportQualifier> quals = new Vector<ImportQualifier>();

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

    public String getFromCode() {
        return fromCode;
    }

    public void setFromCode(String s) {
        fromCode = s;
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

    /**
     * saves a <code>ImportQualifier</code> 
     * 
     * @param  qual an <code>ImportQualifier</code>
     */
    public void saveQualifier(ImportQualifier qual) {
        // Appends without any null or duplicate check, so the same qualifier saved twice appears
        // twice.
        quals.add(qual);
    }

    /**
     * returns a vector of <code>ImportQualifier</code>
     * 
     * @return      a vector of <code>ImportQualifier</code>
     */
    public Vector<ImportQualifier> getQualifiers() {
        // Returns the live vector, not a copy, so changes made by the caller alter this
        // association's qualifiers.
        return quals;
    }
}
