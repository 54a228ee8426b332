// Stand-in for the terminology server (not available here): answers NamespaceQuery calls (namespaces, versions, authorities, validators).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.attribute.ValidatedItem;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.AuthorityAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.NamespaceSearchOptions;
import com.eltelor.dts.client.namespace.VersionAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.VersionSearchOptions;
import com.eltelor.dtsserver.types.TAuthorityPermission;
import com.eltelor.dtsserver.types.TNamespacePermission;

import java.util.ArrayList;
import java.util.List;

public class NamespaceQueryHandler extends Handler {

	public NamespaceQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	// ---- namespaces

	public Namespace[] getNamespaces() {
		return getNamespaces(NamespaceAttributeSetDescriptor.NO_ATTRIBUTES);
	}

	public Namespace[] getNamespaces(NamespaceAttributeSetDescriptor d) {
		return kb.copies(kb.namespaces.values(), d).toArray(new Namespace[0]);
	}

	public Namespace findNamespaceById(int id) {
		return findNamespaceById(id, NamespaceAttributeSetDescriptor.NO_ATTRIBUTES);
	}

	public Namespace findNamespaceById(int id, NamespaceAttributeSetDescriptor d) {
		return kb.copy(kb.namespace(id), d);
	}

	public Namespace findNamespaceByName(String name) {
		return findNamespaceByName(name, NamespaceAttributeSetDescriptor.NO_ATTRIBUTES);
	}

	public Namespace findNamespaceByName(String name, NamespaceAttributeSetDescriptor d) {
		return kb.copy(kb.namespace(name), d);
	}

	public Namespace findNamespaceByCode(String code) {
		return findNamespaceByCode(code, NamespaceAttributeSetDescriptor.NO_ATTRIBUTES);
	}

	public Namespace findNamespaceByCode(String code, NamespaceAttributeSetDescriptor d) {
		return kb.copy(kb.namespaceByCode(code), d);
	}

	public boolean addNamespace(Namespace n) throws DTSException {
		kb.addNamespace(n);
		return true;
	}

	public boolean updateNamespace(Namespace old, Namespace n) throws DTSException {
		return kb.updateNamespace(old, n);
	}

	public boolean deleteNamespaceByName(String name) throws DTSException {
		Namespace n = kb.namespace(name);
		if (n == null) {
			return false;
		}
		return kb.deleteNamespace(n);
	}

	public Namespace addProperty(Namespace n, DTSProperty p) throws DTSException {
		Namespace s = kb.resolve(n);
		s.addProperty(new DTSProperty(kb.resolve(p.getPropertyType()), p.getValue()));
		return kb.copy(s, NamespaceAttributeSetDescriptor.ALL_ATTRIBUTES);
	}

	public Namespace[] findNamespacesWithPropertyMatching(DTSPropertyType type, String pattern, NamespaceSearchOptions o) throws DTSException {
		DTSObject t = type == null ? null : kb.resolve(type);
		List<Namespace> l = new ArrayList<Namespace>();
		int limit = o == null || o.getLimit() <= 0 ? Integer.MAX_VALUE : o.getLimit();
		for (Namespace n : kb.namespaces.values()) {
			if (l.size() < limit && hasProperty(n.getFetchedProperties(), t, pattern)) {
				l.add(kb.copy(n, o == null ? null : o.getAttributeSetDescriptor()));
			}
		}
		return l.toArray(new Namespace[l.size()]);
	}

	public boolean addRootConcept(AssociationType type, DTSConcept c) throws DTSException {
		kb.addRoot(type, c);
		return true;
	}

	// ---- versions

	public ContentVersion[] getVersions(int ns) {
		return getVersions(ns, VersionAttributeSetDescriptor.NO_ATTRIBUTES);
	}

	public ContentVersion[] getVersions(int ns, VersionAttributeSetDescriptor d) {
		List<ContentVersion> l = new ArrayList<ContentVersion>();
		for (ContentVersion v : kb.versions(ns, ContentType.NAMESPACE)) {
			l.add(kb.copy(v, d));
		}
		return l.toArray(new ContentVersion[l.size()]);
	}

	/** The version with that id; failing that, the current (working) version of the namespace with that id (the import wizard passes content ids). */
	public ContentVersion getContentVersion(int versionId) {
		ContentVersion v = kb.version(versionId);
		if (v == null || v.getContentType() != ContentType.NAMESPACE) {
			List<ContentVersion> current = kb.versions(versionId, ContentType.NAMESPACE);
			v = current.isEmpty() ? null : current.get(0);
		}
		return v == null ? null : kb.copy(v, VersionAttributeSetDescriptor.ALL_ATTRIBUTES);
	}

	public ContentVersion findVersionByName(String name, int ns, VersionAttributeSetDescriptor d) {
		return kb.copy(kb.version(name, ns, ContentType.NAMESPACE), d);
	}

	public ContentVersion addVersionProperty(ContentVersion v, DTSProperty p) throws DTSException {
		ContentVersion s = kb.resolve(v);
		s.addProperty(new DTSProperty(kb.resolve(p.getPropertyType()), p.getValue()));
		return kb.copy(s, VersionAttributeSetDescriptor.ALL_ATTRIBUTES);
	}

	public ContentVersion[] findVersionsWithPropertyMatching(DTSPropertyType type, String pattern, VersionSearchOptions o) throws DTSException {
		DTSObject t = type == null ? null : kb.resolve(type);
		List<ContentVersion> l = new ArrayList<ContentVersion>();
		int limit = o == null || o.getLimit() <= 0 ? Integer.MAX_VALUE : o.getLimit();
		for (ContentVersion v : kb.versions) {
			if (v.getContentType() == ContentType.NAMESPACE && l.size() < limit && hasProperty(v.getFetchedProperties(), t, pattern)) {
				l.add(kb.copy(v, o == null ? null : o.getAttributeSetDescriptor()));
			}
		}
		return l.toArray(new ContentVersion[l.size()]);
	}

	// ---- authorities

	public Authority[] getAuthorities() {
		return getAuthorities(AuthorityAttributeSetDescriptor.NO_ATTRIBUTES);
	}

	public Authority[] getAuthorities(AuthorityAttributeSetDescriptor d) {
		List<Authority> l = new ArrayList<Authority>();
		for (Authority a : kb.authorities.values()) {
			l.add(kb.copy(a, d));
		}
		return l.toArray(new Authority[l.size()]);
	}

	public Authority findAuthorityByName(String name, AuthorityAttributeSetDescriptor d) {
		return kb.copy(kb.authority(name), d);
	}

	public Authority findAuthorityById(int id, AuthorityAttributeSetDescriptor d) {
		return kb.copy(kb.authority(id), d);
	}

	public boolean addAuthority(Authority a) throws DTSException {
		kb.addAuthority(a);
		return true;
	}

	public boolean updateAuthority(Authority old, Authority a) throws DTSException {
		Authority s = kb.resolve(old);
		if (a.getDescription() != null && !a.getDescription().equals(s.getDescription())) {
			Authority o = kb.authority(a.getDescription());
			if (o != null && o != s) {
				throw new DTSException("Authority '" + a.getDescription() + "' already exists.");
			}
			s.setDescription(a.getDescription());
		}
		s.setFetchedProperties(a.getFetchedProperties());
		return true;
	}

	public boolean deleteAuthorityByDescription(String description) throws DTSException {
		Authority a = kb.authority(description);
		if (a == null) {
			return false;
		}
		return kb.deleteAuthority(a);
	}

	public DTSPropertyType findAuthorityPropertyTypeByName(String name, int authorityId) {
		for (DTSPropertyType t : kb.contentTypes(DTSPropertyType.class, authorityId, ContentType.AUTHORITY)) {
			if (KnowledgeBase.same(t.getName(), name)) {
				return t;
			}
		}
		return null;
	}

	// ---- permissions: the logged-in user administers everything; writing needs a writable namespace

	public boolean hasNamespacePermission(int ns, TNamespacePermission p) {
		Namespace n = kb.namespace(ns);
		if (n == null) {
			return false;
		}
		return p == TNamespacePermission.NAMESPACE_MANAGE || n.isWritable();
	}

	public boolean hasAuthorityPermission(int authorityId, TAuthorityPermission p) {
		return kb.authority(authorityId) != null;
	}

	// ---- types

	public DTSPropertyType[] getNamespacePropertyTypes(int ns) {
		return kb.propertyTypes(ns, ModifiesItemType.NAMESPACE).toArray(new DTSPropertyType[0]);
	}

	public DTSPropertyType[] getVersionPropertyTypes(int ns) {
		return kb.propertyTypes(ns, ModifiesItemType.VERSION).toArray(new DTSPropertyType[0]);
	}

	public QualifierType[] getNamespacePropertyQualifierTypes(int ns) {
		return kb.qualifierTypes(ns, QualifiesItemType.NAMESPACE_PROPERTY).toArray(new QualifierType[0]);
	}

	public QualifierType[] getVersionPropertyQualifierTypes(int ns) {
		return kb.qualifierTypes(ns, QualifiesItemType.VERSION_PROPERTY).toArray(new QualifierType[0]);
	}

	// ---- validators

	public Validator[] getValidators(int ns) {
		return kb.validators(ns).toArray(new Validator[0]);
	}

	public Validator findValidatorByName(String name, int ns) {
		return kb.validator(name, ns);
	}

	public Validator getValidatorForItem(ValidatedItem item) throws DTSException {
		return kb.validatorFor((DTSObject) item);
	}

	public Validator addValidator(Validator v) throws DTSException {
		return kb.addValidator(v);
	}

	public boolean assignValidator(ValidatedItem item, Validator v) throws DTSException {
		return kb.assignValidator((DTSObject) item, v);
	}
}
