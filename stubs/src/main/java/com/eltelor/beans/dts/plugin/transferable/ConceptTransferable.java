// Stand-in for the editor host program's beans (not available here): drag-and-drop transferable of one DTSConcept.
package com.eltelor.beans.dts.plugin.transferable;

import com.eltelor.dts.client.concept.DTSConcept;

/** Transfers a DTSConcept in DTSDataFlavor.conceptFlavor, and its name as text. */
public class ConceptTransferable extends DTSTransferable {
	private final DTSConcept concept;

	public ConceptTransferable(DTSConcept concept) {
		super(concept, DTSDataFlavor.conceptFlavor);
		this.concept = concept;
	}

	String getText() {
		return concept == null ? "" : concept.getName();
	}
}
