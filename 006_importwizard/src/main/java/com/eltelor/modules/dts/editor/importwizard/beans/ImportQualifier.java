package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * Encapsulates a DTS qualifier of a property or association for import
 */
public class ImportQualifier {

    // Fields; content backs both the Content and the Namespace accessors
    String content = "";
    String name = "";
    String value = "";

    // Constructor
    public ImportQualifier() { }

    // Get/Set Methods
    public String getContent() {
        return content;
    }

    public void setContent(String s) {
        this.content = s;
    }

    /**
     * Namespace and content share one field, so whichever setter runs last decides both getters.
     */
    public String getNamespace() {
        return content;
    }

    public void setNamespace(String s) {
        this.content = s;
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

}
