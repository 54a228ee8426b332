// Stand-in for the terminology server's client library (not available here): NavQuery, navigation (child/parent contexts) and lookups by name.
package com.eltelor.dts.client.concept;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.namespace.Namespace;

import standin.client.RemoteQuery;

/** NavQuery; each call is answered by the stand-in server (standin.server.NavQueryHandler). */
public class NavQuery extends RemoteQuery {

	public NavQuery(DTSQuery owner) {
		super(owner);
	}

	public DTSConcept addProperty(DTSConcept concept, DTSProperty property) throws DTSException {
		DTSConcept r = (DTSConcept) call("addProperty", concept, property);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, r);
		return r;
	}

	public DTSRoleType addRoleType(DTSRoleType roleType) throws DTSException {
		return (DTSRoleType) call("addRoleType", roleType);
	}

	public boolean addSynonym(Synonym synonym) throws DTSException {
		Boolean r = (Boolean) call("addSynonym", synonym);
		if (r) conceptEvent(ConceptEvent.CONCEPT_UPDATED, synonym.getConcept());
		return r;
	}

	public DTSConcept findConceptByName(String name, int namespaceId, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept) call("findConceptByName", name, namespaceId, casd);
	}

	public DTSPropertyType findPropertyTypeByName(String name, int namespaceId) throws DTSException {
		return (DTSPropertyType) call("findPropertyTypeByName", name, namespaceId);
	}

	public DTSRoleType findRoleTypeByName(String name, int namespaceId) throws DTSException {
		return (DTSRoleType) call("findRoleTypeByName", name, namespaceId);
	}

	public ConceptChild[] getConceptChildRoots(ConceptAttributeSetDescriptor casd, int namespaceId) throws DTSException {
		return (ConceptChild[]) call("getConceptChildRoots", casd, namespaceId);
	}

	public DTSPropertyType[] getConceptPropertyTypes(int namespaceId) throws DTSException {
		return (DTSPropertyType[]) call("getConceptPropertyTypes", namespaceId);
	}

	public NavChildContext getNavChildContext(DTSConcept concept, ConceptAttributeSetDescriptor casd, AssociationType associationType) throws DTSException {
		return (NavChildContext) call("getNavChildContext", concept, casd, associationType);
	}

	public NavChildContext getNavChildContext(OntylogConcept concept, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (NavChildContext) call("getNavChildContext", concept, casd);
	}

	public NavChildContext getNavChildContext(OntylogConcept concept, ConceptAttributeSetDescriptor casd, Namespace namespace) throws DTSException {
		return (NavChildContext) call("getNavChildContext", concept, casd, namespace);
	}

	public NavParentContext getNavParentContext(DTSConcept concept, ConceptAttributeSetDescriptor casd, AssociationType associationType) throws DTSException {
		return (NavParentContext) call("getNavParentContext", concept, casd, associationType);
	}

	public NavParentContext getNavParentContext(OntylogConcept concept, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (NavParentContext) call("getNavParentContext", concept, casd);
	}

	public NavParentContext getNavParentContext(OntylogConcept concept, ConceptAttributeSetDescriptor casd, Namespace namespace) throws DTSException {
		return (NavParentContext) call("getNavParentContext", concept, casd, namespace);
	}

	public DTSRoleType[] getRoleTypes(int namespaceId) throws DTSException {
		return (DTSRoleType[]) call("getRoleTypes", namespaceId);
	}

	public NavChildContext getSubsetNavChildContext(OntylogConcept concept, int subsetId, Namespace baseNamespace, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (NavChildContext) call("getSubsetNavChildContext", concept, subsetId, baseNamespace, casd);
	}

	public NavParentContext getSubsetNavParentContext(OntylogConcept concept, int subsetId, Namespace baseNamespace, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (NavParentContext) call("getSubsetNavParentContext", concept, subsetId, baseNamespace, casd);
	}
}
