/*
 * Holds one validator read for an import: strings that start empty, plus a growing list of
 * permitted values. The Content and Namespace accessors share one field. getValidatorMethod infers
 * the method from what was filled in, with a regex taking precedence over the value list.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

import java.util.ArrayList;
import java.util.List;

import com.eltelor.dts.client.attribute.Validator;

/**
 * Encapsulates a DTS validator for import
 */
public class ImportValidator {

    // Fields; content backs both the Content and the Namespace accessors
    String content = "";
    String name = "";
    String code = "";
    String id = "";
    String tooltip = "";
    String error = "";
    String regex = "";
    /**
     * The same list object is returned by getValues, so changes a caller makes to it change this
     * validator.
     */
    List<String> values = new ArrayList<String>();

    // Constructor
    public ImportValidator() { }

    // Get/Set Methods
    public String getContent() {
        return content;
    }

    public void setContent(String s) {
        this.content = s;
    }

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

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String s) {
        this.tooltip = s;
    }

    public String getError() {
        return error;
    }

    public void setError(String s) {
        this.error = s;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String s) {
        this.regex = s;
    }

    /**
     * Appends in call order; duplicates and null are kept as given.
     */
    public void addValue(String s) {
        values.add(s);
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * The file names no method: a regex means REGEX, permitted values mean LIST, else null.
     */
    public Validator.ValidatorMethod getValidatorMethod() {
        // The regex is tested first and must not be null, since equals is called on it. With regex
        // "[0-9]+" and values ["a"] the result is REGEX; with regex "" and values ["a","b"] it is
        // LIST; with neither it is null.
        if( !regex.equals("") ) return Validator.ValidatorMethod.REGEX;
        if( values.size() > 0 ) return Validator.ValidatorMethod.LIST;
        return null;
    }

}
