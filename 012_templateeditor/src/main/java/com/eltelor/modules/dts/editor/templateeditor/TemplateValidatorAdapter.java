/*
 * Default TemplateValidator that accepts everything: validateConcept and validateTerm return an
 * empty string, meaning no error, and both review methods return false, so no taxonomy rebuild is
 * requested.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;

public class TemplateValidatorAdapter implements TemplateValidator {
    /**
     * Returns the input value unchanged rather than an empty string.
     */
    public String validateAttribute(String value, String details)                { return value; }
    public String validateConcept(DTSConcept con)                           { return ""; }
    public boolean reviewConcept(DTSConcept con)                           { return false; }
    public String validateTerm(Term term)                       { return ""; }
    public boolean reviewTerm(Term term)                        { return false; }
}
