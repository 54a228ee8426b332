// Stand-in for the terminology server (not available here): answers SubsetQuery calls (subsets, their expressions, members and versions).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.VersionAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.VersionSearchOptions;
import com.eltelor.dts.client.subset.SubsetSearchOptions;
import com.eltelor.dts.common.DataTypeFilter;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.dts.common.subset.SubsetUpdate;
import com.eltelor.dtsserver.types.TSubsetExpression;
import com.eltelor.dtsserver.types.TSubsetPermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Subset and subset-version property types belong to the subset's authority's content; here they are looked up by name in any content. */
public class SubsetQueryHandler extends Handler {

	public SubsetQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	/** A copy of the subset: properties as the descriptor asks, the expression when asked (or no descriptor given), the member count. */
	private Subset copy(Subsets.Sub s, SubsetDescriptor d) {
		if (s == null) {
			return null;
		}
		Subset c = new Subset(s.id, s.name, kb.copy(s.authority, null));
		c.setDescription(s.description);
		c.setWritable(s.writable);
		c.setConceptCount(s.members.size());
		c.setFetchedProperties(KnowledgeBase.filter(s.props.toArray(new DTSProperty[0]), d));
		if (d == null || d.isFetchExpression()) {
			c.setExpressionObject(copy(s.expression));
		}
		return c;
	}

	private static TSubsetExpression copy(TSubsetExpression e) {
		try {
			return TSubsetExpression.fromXml(e.toXml());
		} catch (Exception x) {
			return e;
		}
	}

	private Subset[] copies(List<Subsets.Sub> l, SubsetDescriptor d) {
		List<Subset> r = new ArrayList<Subset>();
		for (Subsets.Sub s : l) {
			r.add(copy(s, d));
		}
		return r.toArray(new Subset[r.size()]);
	}

	private Subsets.Sub resolve(Subset s) throws DTSException {
		Subsets.Sub x = s.getId() > 0 ? kb.subsets.get(s.getId()) : null;
		if (x == null) {
			x = kb.subsets.get(s.getName());
		}
		if (x == null) {
			throw new DTSException("Subset '" + s.getName() + "' does not exist.");
		}
		return x;
	}

	// ---- subsets

	public Subset add(Subset s) throws DTSException {
		Subsets.Sub x = kb.subsets.add(s.getId(), s.getName(), s.getDescription(), s.getAuthority());
		x.writable = true;
		for (DTSProperty p : s.getFetchedProperties()) {
			x.props.add(new DTSProperty(kb.resolve(p.getPropertyType()), p.getValue()));
		}
		if (s.getExpressionObject() != null) {
			x.expression = copy(s.getExpressionObject());
			kb.subsets.build(x);
		}
		ContentVersion w = new ContentVersion("Working", -1, x.id, ContentType.SUBSET, null);
		w.setWorkingVersion(true);
		kb.addVersion(w);
		return copy(x, SubsetDescriptor.ALL_ATTRIBUTES);
	}

	public void delete(int subsetId) throws DTSException {
		kb.subsets.delete(subsetId);
	}

	public boolean update(SubsetUpdate u) throws DTSException {
		Subsets.Sub s = kb.subsets.require(u.getSubsetId());
		if (u.getName() != null) {
			kb.subsets.rename(s, u.getName());
		}
		if (u.getDescription() != null) {
			s.description = u.getDescription();
		}
		return true;
	}

	public void saveSubsetExpression(int subsetId, TSubsetExpression e) throws DTSException {
		kb.subsets.require(subsetId).expression = e == null ? new TSubsetExpression() : e;
	}

	/** Recomputes the members from the expression. */
	public boolean build(int subsetId) throws DTSException {
		kb.subsets.build(kb.subsets.require(subsetId));
		return true;
	}

	public Subset fetch(String name) {
		return copy(kb.subsets.get(name), SubsetDescriptor.ALL_ATTRIBUTES);
	}

	public Subset fetch(int subsetId) {
		return copy(kb.subsets.get(subsetId), SubsetDescriptor.ALL_ATTRIBUTES);
	}

	public Subset[] findAll(SubsetDescriptor d) {
		return copies(new ArrayList<Subsets.Sub>(kb.subsets.all()), d);
	}

	/** Subsets taking concepts from the filter's namespace (no filter: all). */
	public Subset[] find(DataTypeFilter f, SubsetDescriptor d) {
		List<Subsets.Sub> l = new ArrayList<Subsets.Sub>();
		for (Subsets.Sub s : kb.subsets.all()) {
			boolean ok = f == null || f.getContentId() < 0;
			for (int ns : kb.subsets.namespaces(s)) {
				ok |= ns == f.getContentId();
			}
			if (ok) {
				l.add(s);
			}
		}
		return copies(l, d);
	}

	public Subset findSubsetById(int subsetId, SubsetDescriptor d) {
		return copy(kb.subsets.get(subsetId), d);
	}

	public Subset findSubsetByName(String name, SubsetDescriptor d) {
		return copy(kb.subsets.get(name), d);
	}

	public Subset[] findSubsetsWithPropertyMatching(DTSPropertyType type, String pattern, SubsetSearchOptions o) throws DTSException {
		DTSObject t = type == null ? null : kb.resolve(type);
		List<Subsets.Sub> l = new ArrayList<Subsets.Sub>();
		int limit = o == null || o.getLimit() <= 0 ? Integer.MAX_VALUE : o.getLimit();
		for (Subsets.Sub s : kb.subsets.all()) {
			if (l.size() < limit && hasProperty(s.props.toArray(new DTSProperty[0]), t, pattern)) {
				l.add(s);
			}
		}
		return copies(l, o == null ? null : o.getDescriptor());
	}

	public Subset addProperty(Subset s, DTSProperty p) throws DTSException {
		Subsets.Sub x = resolve(s);
		DTSPropertyType t = kb.resolve(p.getPropertyType());
		kb.validate(t, p.getValue());
		x.props.add(new DTSProperty(t, p.getValue()));
		return copy(x, SubsetDescriptor.ALL_ATTRIBUTES);
	}

	public boolean hasSubsetPermission(int subsetId, TSubsetPermission p) {
		Subsets.Sub s = kb.subsets.get(subsetId);
		return s != null && (p == TSubsetPermission.SUBSET_MANAGE || s.writable);
	}

	// ---- members

	public int[] fetchNamespaces(int subsetId) throws DTSException {
		return kb.subsets.namespaces(kb.subsets.require(subsetId));
	}

	public DTSConcept[] fetchConcepts(int subsetId) throws DTSException {
		return fetchConcepts(subsetId, null, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
	}

	public DTSConcept[] fetchConcepts(int subsetId, ConceptAttributeSetDescriptor d) throws DTSException {
		return fetchConcepts(subsetId, null, d);
	}

	public DTSConcept[] fetchConcepts(int subsetId, Date date, ConceptAttributeSetDescriptor d) throws DTSException {
		return kb.copies(kb.subsets.require(subsetId).members, d, date).toArray(new DTSConcept[0]);
	}

	public int fetchConceptCount(Subset s) throws DTSException {
		return resolve(s).members.size();
	}

	public Subset[] fetchConceptSubsets(int conceptId, int ns) {
		KnowledgeBase.Item i = kb.item(false, conceptId, ns);
		return i == null ? new Subset[0] : copies(kb.subsets.containing(i), SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR);
	}

	// ---- versions

	public ContentVersion[] getVersions(int subsetId) {
		List<ContentVersion> l = new ArrayList<ContentVersion>();
		for (ContentVersion v : kb.versions(subsetId, ContentType.SUBSET)) {
			l.add(kb.copy(v, VersionAttributeSetDescriptor.ALL_ATTRIBUTES));
		}
		return l.toArray(new ContentVersion[l.size()]);
	}

	/** The version with that id; failing that, the current (working) version of the subset with that id (the import wizard passes content ids). */
	public ContentVersion getContentVersion(int versionId) {
		ContentVersion v = kb.version(versionId);
		if (v == null || v.getContentType() != ContentType.SUBSET) {
			List<ContentVersion> current = kb.versions(versionId, ContentType.SUBSET);
			v = current.isEmpty() ? null : current.get(0);
		}
		return v == null ? null : kb.copy(v, VersionAttributeSetDescriptor.ALL_ATTRIBUTES);
	}

	public ContentVersion findVersionByName(String name, int subsetId, VersionAttributeSetDescriptor d) {
		return kb.copy(kb.version(name, subsetId, ContentType.SUBSET), d);
	}

	public ContentVersion addVersion(ContentVersion v) throws DTSException {
		ContentVersion x = new ContentVersion(v.getName(), v.getId(), v.getContentId(), ContentType.SUBSET, v.getReleaseDate());
		x.setWorkingVersion(v.isWorkingVersion());
		x.setFetchedProperties(v.getFetchedProperties());
		return kb.copy(kb.addVersion(x), VersionAttributeSetDescriptor.ALL_ATTRIBUTES);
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
			if (v.getContentType() == ContentType.SUBSET && l.size() < limit && hasProperty(v.getFetchedProperties(), t, pattern)) {
				l.add(kb.copy(v, o == null ? null : o.getAttributeSetDescriptor()));
			}
		}
		return l.toArray(new ContentVersion[l.size()]);
	}

	// ---- types (subset and subset-version properties)

	private List<DTSPropertyType> subsetPropertyTypes(int contentId, ModifiesItemType m) {
		List<DTSPropertyType> l = new ArrayList<DTSPropertyType>();
		for (DTSPropertyType t : kb.types(DTSPropertyType.class, -1)) {
			if (t.getAttachesTo() == m && (contentId <= 0 || t.getContentId() == contentId || t.getContentType() != ContentType.NAMESPACE.getValue())) {
				l.add(t);
			}
		}
		return l;
	}

	private List<QualifierType> subsetQualifierTypes(int contentId, QualifiesItemType q) {
		List<QualifierType> l = new ArrayList<QualifierType>();
		for (QualifierType t : kb.types(QualifierType.class, -1)) {
			if (t.getQualifies() == q && (contentId <= 0 || t.getContentId() == contentId || t.getContentType() != ContentType.NAMESPACE.getValue())) {
				l.add(t);
			}
		}
		return l;
	}

	public DTSPropertyType findSubsetPropertyTypeByName(String name, int contentId) {
		for (DTSPropertyType t : subsetPropertyTypes(-1, ModifiesItemType.SUBSET)) {
			if (KnowledgeBase.same(t.getName(), name) && (contentId <= 0 || t.getContentId() == contentId)) {
				return t;
			}
		}
		for (DTSPropertyType t : subsetPropertyTypes(-1, ModifiesItemType.SUBSET)) {
			if (KnowledgeBase.same(t.getName(), name)) {
				return t;
			}
		}
		return null;
	}

	public QualifierType findSubsetQualifierTypeByName(String name, int contentId) {
		for (QualifierType t : kb.types(QualifierType.class, -1)) {
			if (KnowledgeBase.same(t.getName(), name) && (t.getQualifies() == QualifiesItemType.SUBSET_PROPERTY
					|| t.getQualifies() == QualifiesItemType.SUBSET_VERSION_PROPERTY)) {
				return t;
			}
		}
		return null;
	}

	public DTSPropertyType[] getSubsetPropertyTypes(int contentId) {
		return subsetPropertyTypes(contentId, ModifiesItemType.SUBSET).toArray(new DTSPropertyType[0]);
	}

	public DTSPropertyType[] getSubsetVersionPropertyTypes(int contentId) {
		return subsetPropertyTypes(contentId, ModifiesItemType.SUBSET_VERSION).toArray(new DTSPropertyType[0]);
	}

	public QualifierType[] getSubsetPropertyQualifierTypes(int contentId) {
		return subsetQualifierTypes(contentId, QualifiesItemType.SUBSET_PROPERTY).toArray(new QualifierType[0]);
	}

	public QualifierType[] getSubsetVersionPropertyQualifierTypes(int contentId) {
		return subsetQualifierTypes(contentId, QualifiesItemType.SUBSET_VERSION_PROPERTY).toArray(new QualifierType[0]);
	}
}
