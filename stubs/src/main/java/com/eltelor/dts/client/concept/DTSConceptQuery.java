// Stand-in for the terminology server's client library (not available here): DTSConceptQuery, concepts of any namespace: lookups and added properties, synonyms and types.
package com.eltelor.dts.client.concept;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.ConceptListener;

import standin.client.RemoteQuery;

/** DTSConceptQuery; each call is answered by the stand-in server (standin.server.DTSConceptQueryHandler). */
public class DTSConceptQuery extends RemoteQuery {

	public DTSConceptQuery(DTSQuery owner) {
		super(owner);
	}

	public DTSConcept addProperty(DTSConcept concept, DTSProperty property) throws DTSException {
		DTSConcept r = (DTSConcept) call("addProperty", concept, property);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, r);
		return r;
	}

	public DTSPropertyType addPropertyType(DTSPropertyType propertyType) throws DTSException {
		return (DTSPropertyType) call("addPropertyType", propertyType);
	}

	public QualifierType addQualifierType(QualifierType qualifierType) throws DTSException {
		return (QualifierType) call("addQualifierType", qualifierType);
	}

	public boolean addSynonym(Synonym synonym) throws DTSException {
		Boolean r = (Boolean) call("addSynonym", synonym);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, synonym.getConcept());
		return r;
	}

	public DTSConcept findConceptByCode(String code, int namespaceId, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept) call("findConceptByCode", code, namespaceId, casd);
	}

	public DTSConcept findConceptById(int id, int namespaceId, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept) call("findConceptById", id, namespaceId, casd);
	}

	public DTSConcept findConceptByName(String name, int namespaceId, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept) call("findConceptByName", name, namespaceId, casd);
	}

	public DTSPropertyType findPropertyTypeByName(String name, int namespaceId) throws DTSException {
		return (DTSPropertyType) call("findPropertyTypeByName", name, namespaceId);
	}

	public QualifierType findQualifierTypeByName(String name, int namespaceId) throws DTSException {
		return (QualifierType) call("findQualifierTypeByName", name, namespaceId);
	}

	public void addConceptListener(ConceptListener listener) {
		listeners().addConceptListener(listener);
	}

	public void removeConceptListener(ConceptListener listener) {
		listeners().removeConceptListener(listener);
	}
}
