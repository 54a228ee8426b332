/*
 * Holds one role read for import: its namespace and name, the target's namespace and name, a
 * modifier, a group, and an optional DTSRole object. Every value is stored and returned unchanged
 * through its setter and getter.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

import com.eltelor.dts.client.attribute.DTSRole;

/**
 * Encapsulates a DTS role for import
 */
public class ImportRole {

    // Fields
    String namespace = "";
    String name = "";
    String toNamespace = "";
    String toName = "";
    /**
     * Unlike the empty-string fields, modifier starts as "some" and group as "0". The group is
     * kept as text and never parsed here, and role stays null until setRole runs.
     */
    String modifier = "some";
    String group = "0";
    DTSRole role = null;

    // Constructor
    public ImportRole() { }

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
        this.toName = s;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String m) {
        modifier = m;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String g) {
        group = g;
    }

    public DTSRole getRole() {
        return role;
    }

    public void setRole(DTSRole r) {
        role = r;
    }

}
