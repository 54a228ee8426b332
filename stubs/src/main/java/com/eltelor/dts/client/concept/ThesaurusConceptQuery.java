// Stand-in for the terminology server's client library (not available here): ThesaurusConceptQuery, thesaurus concepts with their properties and synonyms.
package com.eltelor.dts.client.concept;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.ConceptListener;

import standin.client.RemoteQuery;

/** ThesaurusConceptQuery; each call is answered by the stand-in server (standin.server.ThesaurusConceptQueryHandler). */
public class ThesaurusConceptQuery extends RemoteQuery {

	public ThesaurusConceptQuery(DTSQuery owner) {
		super(owner);
	}

	public DTSConcept addConcept(DTSConcept concept) throws DTSException {
		DTSConcept r = (DTSConcept) call("addConcept", concept);
		conceptEvent(ConceptEvent.CONCEPT_ADDED, r);
		return r;
	}

	public DTSConcept addProperty(DTSConcept concept, DTSProperty property) throws DTSException {
		DTSConcept r = (DTSConcept) call("addProperty", concept, property);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, r);
		return r;
	}

	public boolean addSynonym(Synonym synonym) throws DTSException {
		Boolean r = (Boolean) call("addSynonym", synonym);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, synonym.getConcept());
		return r;
	}

	public boolean deleteConcept(DTSConcept concept) throws DTSException {
		Boolean r = (Boolean) call("deleteConcept", concept);
		if (r) conceptEvent(ConceptEvent.CONCEPT_DELETED, concept);
		return r;
	}

	public DTSConcept deleteProperty(DTSConcept concept, DTSProperty property) throws DTSException {
		DTSConcept r = (DTSConcept) call("deleteProperty", concept, property);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, r);
		return r;
	}

	public boolean deleteSynonym(Synonym synonym) throws DTSException {
		Boolean r = (Boolean) call("deleteSynonym", synonym);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, synonym.getConcept());
		return r;
	}

	public DTSConcept findConceptById(int id, int namespaceId, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept) call("findConceptById", id, namespaceId, casd);
	}

	public DTSConcept findConceptByName(String name, int namespaceId, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept) call("findConceptByName", name, namespaceId, casd);
	}

	public DTSConcept findConceptByCode(String code, int namespaceId, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept) call("findConceptByCode", code, namespaceId, casd);
	}

	public DTSConcept updateConcept(DTSConcept oldConcept, DTSConcept newConcept) throws DTSException {
		DTSConcept r = (DTSConcept) call("updateConcept", oldConcept, newConcept);
		conceptUpdated(oldConcept, r);
		return r;
	}

	public DTSConcept updateConcept(DTSConcept oldConcept, DTSConcept newConcept, ConceptAttributeSetDescriptor casd) throws DTSException {
		DTSConcept r = (DTSConcept) call("updateConcept", oldConcept, newConcept, casd);
		conceptUpdated(oldConcept, r);
		return r;
	}

	public DTSConcept updateProperty(DTSConcept concept, DTSProperty oldProperty, DTSProperty newProperty) throws DTSException {
		DTSConcept r = (DTSConcept) call("updateProperty", concept, oldProperty, newProperty);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, r);
		return r;
	}

	public boolean updateSynonym(Synonym oldSynonym, Synonym newSynonym) throws DTSException {
		Boolean r = (Boolean) call("updateSynonym", oldSynonym, newSynonym);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, newSynonym.getConcept());
		return r;
	}

	public void addConceptListener(ConceptListener listener) {
		listeners().addConceptListener(listener);
	}

	public void removeConceptListener(ConceptListener listener) {
		listeners().removeConceptListener(listener);
	}

	public void fireConceptAction(ConceptEvent event) {
		listeners().fireConcept(event);
	}
}
