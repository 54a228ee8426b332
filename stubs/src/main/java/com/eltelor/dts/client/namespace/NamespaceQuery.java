// Stand-in for the terminology server's client library (not available here): NamespaceQuery, queries and changes on namespaces, versions, authorities, validators and their types.
package com.eltelor.dts.client.namespace;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.ValidatedItem;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.KBTypeEvent;
import com.eltelor.dts.client.events.KBTypeListener;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.NamespaceListener;
import com.eltelor.dtsserver.types.TAuthorityPermission;
import com.eltelor.dtsserver.types.TNamespacePermission;

import standin.client.RemoteQuery;

/** NamespaceQuery; each call is answered by the stand-in server (standin.server.NamespaceQueryHandler). */
public class NamespaceQuery extends RemoteQuery {

	public NamespaceQuery(DTSQuery owner) {
		super(owner);
	}

	public boolean addAuthority(Authority authority) throws DTSException {
		Boolean r = (Boolean) call("addAuthority", authority);
		if (r) authorityEvent(null, authority);
		return r;
	}

	public boolean addNamespace(Namespace namespace) throws DTSException {
		Boolean r = (Boolean) call("addNamespace", namespace);
		if (r) namespaceEvent(null, namespace);
		return r;
	}

	public Namespace addProperty(Namespace namespace, DTSProperty property) throws DTSException {
		Namespace r = (Namespace) call("addProperty", namespace, property);
		namespaceEvent(namespace, r);
		return r;
	}

	public void addRootConcept(AssociationType associationType, DTSConcept concept) throws DTSException {
		call("addRootConcept", associationType, concept);
		conceptEvent(ConceptEvent.CONCEPT_UPDATED, concept);
	}

	public Validator addValidator(Validator validator) throws DTSException {
		return (Validator) call("addValidator", validator);
	}

	public ContentVersion addVersionProperty(ContentVersion version, DTSProperty property) throws DTSException {
		return (ContentVersion) call("addVersionProperty", version, property);
	}

	public void assignValidator(ValidatedItem item, Validator validator) throws DTSException {
		call("assignValidator", item, validator);
	}

	public boolean deleteAuthorityByDescription(String description) throws DTSException {
		Authority old = null;
		for (Authority a : getAuthorities()) {
			if (a.getDescription() != null && a.getDescription().equals(description)) {
				old = a;
			}
		}
		Boolean r = (Boolean) call("deleteAuthorityByDescription", description);
		if (r) authorityEvent(old, null);
		return r;
	}

	public boolean deleteNamespaceByName(String name) throws DTSException {
		Namespace old = findNamespaceByName(name);
		Boolean r = (Boolean) call("deleteNamespaceByName", name);
		if (r) namespaceEvent(old, null);
		return r;
	}

	public Authority findAuthorityById(int id, AuthorityAttributeSetDescriptor descriptor) throws DTSException {
		return (Authority) call("findAuthorityById", id, descriptor);
	}

	public Authority findAuthorityByName(String name, AuthorityAttributeSetDescriptor descriptor) throws DTSException {
		return (Authority) call("findAuthorityByName", name, descriptor);
	}

	public DTSPropertyType findAuthorityPropertyTypeByName(String name, int namespaceId) throws DTSException {
		return (DTSPropertyType) call("findAuthorityPropertyTypeByName", name, namespaceId);
	}

	public Namespace findNamespaceByCode(String code) throws DTSException {
		return (Namespace) call("findNamespaceByCode", code);
	}

	public Namespace findNamespaceById(int id) throws DTSException {
		return (Namespace) call("findNamespaceById", id);
	}

	public Namespace findNamespaceById(int id, NamespaceAttributeSetDescriptor descriptor) throws DTSException {
		return (Namespace) call("findNamespaceById", id, descriptor);
	}

	public Namespace findNamespaceByName(String name) throws DTSException {
		return (Namespace) call("findNamespaceByName", name);
	}

	public Namespace findNamespaceByName(String name, NamespaceAttributeSetDescriptor descriptor) throws DTSException {
		return (Namespace) call("findNamespaceByName", name, descriptor);
	}

	public Namespace[] findNamespacesWithPropertyMatching(DTSPropertyType propertyType, String pattern, NamespaceSearchOptions options) throws DTSException {
		return (Namespace[]) call("findNamespacesWithPropertyMatching", propertyType, pattern, options);
	}

	public Validator findValidatorByName(String name, int namespaceId) throws DTSException {
		return (Validator) call("findValidatorByName", name, namespaceId);
	}

	public ContentVersion findVersionByName(String name, int namespaceId, VersionAttributeSetDescriptor descriptor) {
		return (ContentVersion) callUnchecked("findVersionByName", name, namespaceId, descriptor);
	}

	public ContentVersion[] findVersionsWithPropertyMatching(DTSPropertyType propertyType, String pattern, VersionSearchOptions options) throws DTSException {
		return (ContentVersion[]) call("findVersionsWithPropertyMatching", propertyType, pattern, options);
	}

	public Authority[] getAuthorities() throws DTSException {
		return (Authority[]) call("getAuthorities");
	}

	public ContentVersion getContentVersion(int versionId) throws DTSException {
		return (ContentVersion) call("getContentVersion", versionId);
	}

	public QualifierType[] getNamespacePropertyQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getNamespacePropertyQualifierTypes", namespaceId);
	}

	public DTSPropertyType[] getNamespacePropertyTypes(int namespaceId) throws DTSException {
		return (DTSPropertyType[]) call("getNamespacePropertyTypes", namespaceId);
	}

	public Namespace[] getNamespaces() throws DTSException {
		return (Namespace[]) call("getNamespaces");
	}

	public Validator getValidatorForItem(ValidatedItem item) {
		return (Validator) callUnchecked("getValidatorForItem", item);
	}

	public Validator[] getValidators(int namespaceId) throws DTSException {
		return (Validator[]) call("getValidators", namespaceId);
	}

	public QualifierType[] getVersionPropertyQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getVersionPropertyQualifierTypes", namespaceId);
	}

	public DTSPropertyType[] getVersionPropertyTypes(int namespaceId) throws DTSException {
		return (DTSPropertyType[]) call("getVersionPropertyTypes", namespaceId);
	}

	public ContentVersion[] getVersions(int namespaceId) throws DTSException {
		return (ContentVersion[]) call("getVersions", namespaceId);
	}

	public boolean hasAuthorityPermission(int authorityId, TAuthorityPermission permission) {
		return (Boolean) callUnchecked("hasAuthorityPermission", authorityId, permission);
	}

	public boolean hasNamespacePermission(int namespaceId, TNamespacePermission permission) {
		return (Boolean) callUnchecked("hasNamespacePermission", namespaceId, permission);
	}

	public boolean updateAuthority(Authority oldAuthority, Authority newAuthority) throws DTSException {
		Boolean r = (Boolean) call("updateAuthority", oldAuthority, newAuthority);
		if (r) authorityEvent(oldAuthority, newAuthority);
		return r;
	}

	public boolean updateNamespace(Namespace oldNamespace, Namespace newNamespace) throws DTSException {
		Boolean r = (Boolean) call("updateNamespace", oldNamespace, newNamespace);
		if (r) namespaceEvent(oldNamespace, newNamespace);
		return r;
	}

	public void addNamespaceListener(NamespaceListener listener) {
		listeners().addNamespaceListener(listener);
	}

	public void removeNamespaceListener(NamespaceListener listener) {
		listeners().removeNamespaceListener(listener);
	}

	public void addKBTypeListener(KBTypeListener listener) {
		listeners().addKBTypeListener(listener);
	}

	public void fireNamespaceAction(NamespaceEvent event) {
		listeners().fireNamespace(event);
	}

	public void fireKBTypeAction(KBTypeEvent event) {
		listeners().fireKBType(event);
	}
}
