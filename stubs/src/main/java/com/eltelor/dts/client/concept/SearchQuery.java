// Stand-in for the terminology server's client library (not available here): SearchQuery, concept searches by id, code, name and attribute values.
package com.eltelor.dts.client.concept;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.events.ConceptEvent;

import standin.client.RemoteQuery;

/** SearchQuery; each call is answered by the stand-in server (standin.server.SearchQueryHandler). */
public class SearchQuery extends RemoteQuery {

	public SearchQuery(DTSQuery owner) {
		super(owner);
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

	public DTSConcept[] findConceptsByCode(String[] codes, int[] namespaceIds, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept[]) call("findConceptsByCode", codes, namespaceIds, casd);
	}

	public DTSConcept[] findConceptsById(int[] ids, int[] namespaceIds, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept[]) call("findConceptsById", ids, namespaceIds, casd);
	}

	public DTSConcept[] findConceptsWithConceptAssociationMatching(AssociationType associationType, String pattern, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithConceptAssociationMatching", associationType, pattern, options);
	}

	public DTSConcept[] findConceptsWithInverseConceptAssociationMatching(AssociationType associationType, String pattern, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithInverseConceptAssociationMatching", associationType, pattern, options);
	}

	public DTSConcept[] findConceptsWithInverseRoleMatching(DTSRoleType roleType, String pattern, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithInverseRoleMatching", roleType, pattern, options);
	}

	public DTSConcept[] findConceptsWithKind(Kind kind, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithKind", kind, options);
	}

	public DTSConcept[] findConceptsWithNameMatching(String pattern, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithNameMatching", pattern, options);
	}

	public DTSConcept[] findConceptsWithNameMatching(String pattern, DTSSearchOptions options, boolean searchSynonyms) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithNameMatching", pattern, options, searchSynonyms);
	}

	public DTSConcept[] findConceptsWithPropertyMatching(DTSPropertyType propertyType, String pattern, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithPropertyMatching", propertyType, pattern, options);
	}

	public DTSConcept[] findConceptsWithPropertyQualifierMatching(DTSPropertyType propertyType, QualifierType qualifierType, String pattern, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithPropertyQualifierMatching", propertyType, qualifierType, pattern, options);
	}

	public DTSConcept[] findConceptsWithRoleMatching(DTSRoleType roleType, String pattern, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithRoleMatching", roleType, pattern, options);
	}

	public DTSConcept[] findConceptsWithSynonymMatching(AssociationType associationType, String pattern, DTSSearchOptions options) throws DTSException {
		return (DTSConcept[]) call("findConceptsWithSynonymMatching", associationType, pattern, options);
	}

	public DTSPropertyType findPropertyTypeByName(String name, int namespaceId) throws DTSException {
		return (DTSPropertyType) call("findPropertyTypeByName", name, namespaceId);
	}

	public QualifierType findQualifierTypeByName(String name, int namespaceId) throws DTSException {
		return (QualifierType) call("findQualifierTypeByName", name, namespaceId);
	}

	public DTSPropertyType[] getAllConceptPropertyTypes() throws DTSException {
		return (DTSPropertyType[]) call("getAllConceptPropertyTypes");
	}

	public QualifierType[] getConceptPropertyQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getConceptPropertyQualifierTypes", namespaceId);
	}

	public DTSPropertyType[] getConceptPropertyTypes(int namespaceId) throws DTSException {
		return (DTSPropertyType[]) call("getConceptPropertyTypes", namespaceId);
	}

	public DTSConcept updateProperty(DTSConcept concept, DTSProperty oldProperty, DTSProperty newProperty) throws DTSException {
		DTSConcept r = (DTSConcept) call("updateProperty", concept, oldProperty, newProperty);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, r);
		return r;
	}
}
