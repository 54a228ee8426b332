// Stand-in for the terminology server's client library (not available here): tells that a concept was added (1000), deleted (1001) or updated (1002).
package com.eltelor.dts.client.events;

import java.util.EventObject;

import com.eltelor.dts.client.concept.DTSConcept;

public class ConceptEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int CONCEPT_ADDED = 1000, CONCEPT_DELETED = 1001, CONCEPT_UPDATED = 1002;

	private int eventType;
	private DTSConcept concept;
	private DTSConcept oldConcept;

	public ConceptEvent(Object source, int eventType, DTSConcept concept) {
		super(source);
		this.eventType = eventType;
		this.concept = concept;
	}

	/** An update event carrying the concept before the change too. */
	public ConceptEvent(Object source, int eventType, DTSConcept oldConcept, DTSConcept concept) {
		this(source, eventType, concept);
		this.oldConcept = oldConcept;
	}

	public int getEventType() { return eventType; }
	/** The concept added, deleted or (as it is now) updated. */
	public DTSConcept getConcept() { return concept; }

	/** Whether c is the concept this event is about. */
	public boolean isConceptAffected(DTSConcept c) {
		return c != null && (c.equals(concept) || c.equals(oldConcept));
	}
}
