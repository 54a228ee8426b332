/*
 * Holds one role type read for an import as mutable strings that all start empty. Domain and range
 * are stored only as names; nothing here resolves them to Kinds.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates a DTS role type for import; domain and range are Kind names
 */
public class ImportRoleType {

    // Fields
    String namespace = "";
    String name = "";
    String code = "";
    String id = "";
    /**
     * A plain name; an empty string means no domain was read.
     */
    String domain = "";
    /**
     * Same form as the domain: a name that is never checked against existing Kinds here.
     */
    String range = "";

    // Constructor
    public ImportRoleType() { }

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

    public String getDomain() {
        return domain;
    }

    public void setDomain(String s) {
        this.domain = s;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String s) {
        this.range = s;
    }

}
