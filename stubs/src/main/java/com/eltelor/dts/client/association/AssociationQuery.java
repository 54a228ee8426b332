// Stand-in for the terminology server's client library (not available here): AssociationQuery, association, synonym and qualifier types and the concept/term associations.
package com.eltelor.dts.client.association;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.ConceptListener;
import com.eltelor.dts.client.events.TermEvent;
import com.eltelor.dts.client.events.TermListener;

import standin.client.RemoteQuery;

/** AssociationQuery; each call is answered by the stand-in server (standin.server.AssociationQueryHandler). */
public class AssociationQuery extends RemoteQuery {

	public AssociationQuery(DTSQuery owner) {
		super(owner);
	}

	public AssociationType addAssociationType(AssociationType associationType) throws DTSException {
		return (AssociationType) call("addAssociationType", associationType);
	}

	public boolean addConceptAssociation(ConceptAssociation association) throws DTSException {
		Boolean r = (Boolean) call("addConceptAssociation", association);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, association.getFromConcept());
		return r;
	}

	public boolean addTermAssociation(TermAssociation association) throws DTSException {
		Boolean r = (Boolean) call("addTermAssociation", association);
		if (r) termEvent(TermEvent.TERM_UPDATED, association.getFromTerm());
		return r;
	}

	public void deleteConceptAssociation(ConceptAssociation association) throws DTSException {
		call("deleteConceptAssociation", association);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, association.getFromConcept());
	}

	public void deleteTermAssociation(TermAssociation association) throws DTSException {
		call("deleteTermAssociation", association);
		termEvent(TermEvent.TERM_UPDATED, association.getFromTerm());
	}

	public void updateConceptAssociation(ConceptAssociation oldAssociation, ConceptAssociation newAssociation) throws DTSException {
		call("updateConceptAssociation", oldAssociation, newAssociation);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, newAssociation.getFromConcept());
	}

	public void updateTermAssociation(TermAssociation oldAssociation, TermAssociation newAssociation) throws DTSException {
		call("updateTermAssociation", oldAssociation, newAssociation);
		termEvent(TermEvent.TERM_UPDATED, newAssociation.getFromTerm());
	}

	public AssociationType findAssociationTypeByName(String name, int namespaceId) throws DTSException {
		return (AssociationType) call("findAssociationTypeByName", name, namespaceId);
	}

	public QualifierType findAuthorityQualifierTypeByName(String name, int namespaceId) throws DTSException {
		return (QualifierType) call("findAuthorityQualifierTypeByName", name, namespaceId);
	}

	public QualifierType findQualifierTypeByName(String name, int namespaceId) throws DTSException {
		return (QualifierType) call("findQualifierTypeByName", name, namespaceId);
	}

	public QualifierType[] getAllConceptAssociationQualifierTypes() throws DTSException {
		return (QualifierType[]) call("getAllConceptAssociationQualifierTypes");
	}

	public AssociationType[] getAllConceptAssociationTypes() throws DTSException {
		return (AssociationType[]) call("getAllConceptAssociationTypes");
	}

	public QualifierType[] getAllConceptPropertyQualifierTypes() throws DTSException {
		return (QualifierType[]) call("getAllConceptPropertyQualifierTypes");
	}

	public AssociationType[] getAllSynonymTypes() throws DTSException {
		return (AssociationType[]) call("getAllSynonymTypes");
	}

	public QualifierType[] getConceptAssociationQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getConceptAssociationQualifierTypes", namespaceId);
	}

	public AssociationType[] getConceptAssociationTypes(int namespaceId) throws DTSException {
		return (AssociationType[]) call("getConceptAssociationTypes", namespaceId);
	}

	public QualifierType[] getConceptPropertyQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getConceptPropertyQualifierTypes", namespaceId);
	}

	public AssociationType[] getSynonymTypes(int namespaceId) throws DTSException {
		return (AssociationType[]) call("getSynonymTypes", namespaceId);
	}

	public QualifierType[] getTermAssociationQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getTermAssociationQualifierTypes", namespaceId);
	}

	public AssociationType[] getTermAssociationTypes(int namespaceId) throws DTSException {
		return (AssociationType[]) call("getTermAssociationTypes", namespaceId);
	}

	public QualifierType[] getTermPropertyQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getTermPropertyQualifierTypes", namespaceId);
	}

	public void addConceptListener(ConceptListener listener) {
		listeners().addConceptListener(listener);
	}

	public void removeConceptListener(ConceptListener listener) {
		listeners().removeConceptListener(listener);
	}

	public void addTermListener(TermListener listener) {
		listeners().addTermListener(listener);
	}

	public void fireConceptAssociationAction(ConceptEvent event) {
		listeners().fireConcept(event);
	}

	public void fireTermAssociationAction(TermEvent event) {
		listeners().fireTerm(event);
	}
}
