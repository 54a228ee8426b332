package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;

// Callback interface for user to run individual attribute validators before committing updates, or analyse concepts.

public interface TemplateValidator {
    String validateAttribute(String value, String type);          // return error if invalid
    String validateConcept(DTSConcept con);                       // return error if concept or attributes are invalid
    boolean reviewConcept(DTSConcept con);                        // return true to rebuild taxonomy on exit
    String validateTerm(Term term);                       // return error if term or attributes are invalid
    /**
     * For terms the rebuild flag is returned by the save but has no taxonomy effect.
     */
    boolean reviewTerm(Term term);                        // return true to rebuild taxonomy (unused for term space) on exit
}
