// Stand-in for the terminology server's client library (not available here): OntylogExtConceptQuery, changes to Ontylog extension concepts (definitions, roles, kinds).
package com.eltelor.dts.client.concept;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.ConceptListener;

import standin.client.RemoteQuery;

/** OntylogExtConceptQuery; each call is answered by the stand-in server (standin.server.OntylogExtConceptQueryHandler). */
public class OntylogExtConceptQuery extends RemoteQuery {

	public OntylogExtConceptQuery(DTSQuery owner) {
		super(owner);
	}

	public DTSConcept addConcept(DTSConcept concept) throws DTSException {
		DTSConcept r = (DTSConcept) call("addConcept", concept);
		conceptEvent(ConceptEvent.CONCEPT_ADDED, r);
		return r;
	}

	public boolean addDefiningConcept(OntylogConcept concept, OntylogConcept definingConcept) throws DTSException {
		Boolean r = (Boolean) call("addDefiningConcept", concept, definingConcept);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public boolean addDefiningRole(OntylogConcept concept, DTSRole role) throws DTSException {
		Boolean r = (Boolean) call("addDefiningRole", concept, role);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public int createRoleGroup(OntylogConcept concept, DTSRole[] roles) throws DTSException {
		Integer r = (Integer) call("createRoleGroup", concept, roles);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public boolean deleteDefiningConcept(OntylogConcept concept, OntylogConcept definingConcept) throws DTSException {
		Boolean r = (Boolean) call("deleteDefiningConcept", concept, definingConcept);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public boolean deleteDefiningRole(OntylogConcept concept, DTSRole role) throws DTSException {
		Boolean r = (Boolean) call("deleteDefiningRole", concept, role);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public boolean updateDefiningRole(OntylogConcept concept, DTSRole oldRole, DTSRole newRole) throws DTSException {
		Boolean r = (Boolean) call("updateDefiningRole", concept, oldRole, newRole);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public boolean updateKind(OntylogConcept concept, Kind kind) throws DTSException {
		Boolean r = (Boolean) call("updateKind", concept, kind);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public boolean updatePrimitive(OntylogConcept concept, boolean primitive) throws DTSException {
		Boolean r = (Boolean) call("updatePrimitive", concept, primitive);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public boolean updateDefiningConcept(OntylogConcept concept, OntylogConcept oldConcept, OntylogConcept newConcept) throws DTSException {
		Boolean r = (Boolean) call("updateDefiningConcept", concept, oldConcept, newConcept);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public boolean ungroupRoleGroup(OntylogConcept concept, int groupNum) throws DTSException {
		Boolean r = (Boolean) call("ungroupRoleGroup", concept, groupNum);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
		return r;
	}

	public void addConceptListener(ConceptListener listener) {
		listeners().addConceptListener(listener);
	}

	public void fireConceptAction(ConceptEvent event) {
		listeners().fireConcept(event);
	}
}
