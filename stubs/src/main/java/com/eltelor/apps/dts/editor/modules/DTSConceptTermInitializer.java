// Stand-in for the editor host program (not available here): fills in a new concept or term before it is added (per namespace).
package com.eltelor.apps.dts.editor.modules;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;

/**
 * Configured per namespace (see ConfigurationManager.getInitializer). Each method returns the
 * object to add: the one passed in, completed (e.g. default properties), or a replacement.
 */
public interface DTSConceptTermInitializer {

	DTSConcept initializeConcept(DTSConcept concept) throws Exception;

	Term initializeTerm(Term term) throws Exception;
}
