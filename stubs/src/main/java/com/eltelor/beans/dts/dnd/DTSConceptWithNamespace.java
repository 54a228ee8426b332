// Stand-in for the editor host program's beans (not available here): a dragged DTSConcept together with its namespace.
package com.eltelor.beans.dts.dnd;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Namespace;

/** A thesaurus concept (a copy of the one given) that carries its namespace. */
public class DTSConceptWithNamespace extends DTSConcept implements DtsEditable {
	private static final long serialVersionUID = 1L;

	private final Namespace namespace;

	public DTSConceptWithNamespace(DTSConcept concept, Namespace namespace) {
		super(concept.getName(), concept.getId(), concept.getCode(), concept.getNamespaceId());
		this.namespace = namespace;
	}

	public Namespace getNamespace() {
		return namespace;
	}
}
