// Stand-in for the terminology server (not available here): the in-memory knowledge base every query is computed from.
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.PropertyValueSize;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.common.PropertyAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The knowledge base of the stand-in server. Authorities, namespaces, versions, validators and the type objects (kinds,
 * property/qualifier/association/role types) are kept as model objects; concepts and terms as {@link Item} records whose
 * attributes ({@link Attr}) point at other records, so renames and deletes are seen everywhere at once. Every object a
 * query returns is built fresh from these records ({@code copy(...)}), holding only what the attribute set descriptor
 * asks for. Snapshot dates are accepted and set on the copies, but the store holds the current state only.
 * <p>
 * Name patterns use '*' as wildcard and ignore case. Concepts and terms with status DELETED are hidden from name
 * lookups and pattern searches (unless DELETED is asked for). Ids and codes not given are assigned here.
 */
public class KnowledgeBase {

	/** A concept or term. */
	public static final class Item {
		final boolean term;
		int id;
		String code;
		String name;
		int ns;
		ItemStatus status = ItemStatus.ACTIVE;
		Kind kind;
		boolean primitive = true;
		final List<Attr> props = new ArrayList<Attr>();
		/** Concept synonyms: target is the term. */
		final List<Attr> syns = new ArrayList<Attr>();
		/** Concept-to-concept or term-to-term associations. */
		final List<Attr> assocs = new ArrayList<Attr>();
		/** Defining concepts (stated superconcepts) of an Ontylog concept. */
		final List<Item> parents = new ArrayList<Item>();
		/** Defining roles of an Ontylog concept: target is the value concept. */
		final List<Attr> roles = new ArrayList<Attr>();

		Item(boolean term) {
			this.term = term;
		}

		@Override
		public String toString() {
			return name + "[" + ns + "]";
		}
	}

	/** One attribute of an item: property (type, value, qualifiers), synonym, association or role (type, target). */
	public static final class Attr {
		DTSObject type;
		String value;
		Item target;
		boolean preferred;
		int group;
		RoleModifier modifier = RoleModifier.SOME;
		final List<DTSQualifier> quals = new ArrayList<DTSQualifier>();
	}

	final String user;
	private int nextId = 1000;
	final Map<Integer, Authority> authorities = new LinkedHashMap<Integer, Authority>();
	final Map<Integer, Namespace> namespaces = new LinkedHashMap<Integer, Namespace>();
	final List<ContentVersion> versions = new ArrayList<ContentVersion>();
	final List<DTSObject> types = new ArrayList<DTSObject>();
	final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	final List<Validator> validators = new ArrayList<Validator>();
	/** Validator id per validated type object (identity of the stored type). */
	final Map<DTSObject, Integer> assignedValidators = new IdentityHashMap<DTSObject, Integer>();
	/** Root concepts registered (NamespaceQuery.addRootConcept) per thesaurus association type; Ontylog roots under null. */
	final Map<AssociationType, List<Item>> roots = new IdentityHashMap<AssociationType, List<Item>>();
	/** Subsets and their data (see Subsets). */
	final Subsets subsets = new Subsets(this);

	public KnowledgeBase(String user) {
		this.user = user;
	}

	public synchronized String summary() {
		int c = 0, t = 0;
		for (Item i : items.values()) {
			if (i.term) t++; else c++;
		}
		return namespaces.size() + " namespaces, " + c + " concepts, " + t + " terms, " + subsets.count() + " subsets";
	}

	// ------------------------------------------------------------------------------------------ ids, names, patterns

	/** A new id, or the id given when it is positive (then later ids stay above it). */
	synchronized int id(int given) {
		if (given > 0) {
			if (given >= nextId) {
				nextId = given + 1;
			}
			return given;
		}
		return nextId++;
	}

	static String code(String given, String prefix, int id) {
		return given == null || given.trim().length() == 0 ? prefix + id : given;
	}

	/** '*' wildcard, case-insensitive; null or "" matches everything. */
	public static Pattern pattern(String p) {
		if (p == null || p.length() == 0) {
			return Pattern.compile(".*", Pattern.DOTALL);
		}
		StringBuilder b = new StringBuilder();
		int from = 0;
		for (int k = 0; k < p.length(); k++) {
			if (p.charAt(k) == '*') {
				b.append(Pattern.quote(p.substring(from, k))).append(".*");
				from = k + 1;
			}
		}
		b.append(Pattern.quote(p.substring(from)));
		return Pattern.compile(b.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	static boolean matches(Pattern p, String s) {
		return s != null && p.matcher(s).matches();
	}

	static boolean same(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	// ------------------------------------------------------------------------------------------ authorities

	public synchronized Authority authority(int id) {
		return authorities.get(id);
	}

	public synchronized Authority authority(String description) {
		for (Authority a : authorities.values()) {
			if (same(a.getDescription(), description)) {
				return a;
			}
		}
		return null;
	}

	/** The stored authority the given one names (by id, else by description). */
	synchronized Authority resolve(Authority a) throws DTSException {
		if (a == null) {
			return null;
		}
		Authority s = a.getId() > 0 ? authorities.get(a.getId()) : null;
		if (s == null) {
			s = authority(a.getDescription());
		}
		if (s == null) {
			throw new DTSException("Authority '" + a.getDescription() + "' does not exist.");
		}
		return s;
	}

	public synchronized Authority addAuthority(Authority a) throws DTSException {
		if (a.getDescription() == null || a.getDescription().trim().length() == 0) {
			throw new DTSException("An authority needs a description.");
		}
		if (authority(a.getDescription()) != null) {
			throw new DTSException("Authority '" + a.getDescription() + "' already exists.");
		}
		if (a.getId() > 0 && authorities.containsKey(a.getId())) {
			throw new DTSException("Authority id " + a.getId() + " is in use.");
		}
		Authority s = new Authority(a.getDescription(), id(a.getId()));
		s.setFetchedProperties(a.getFetchedProperties());
		authorities.put(s.getId(), s);
		return s;
	}

	public synchronized boolean deleteAuthority(Authority a) throws DTSException {
		Authority s = resolve(a);
		for (Namespace n : namespaces.values()) {
			if (n.getAuthority() != null && n.getAuthority().getId() == s.getId()) {
				throw new DTSException("Authority '" + s.getDescription() + "' still owns namespace '" + n.getName() + "'.");
			}
		}
		if (subsets.ownedBy(s)) {
			throw new DTSException("Authority '" + s.getDescription() + "' still owns subsets.");
		}
		authorities.remove(s.getId());
		removeContent(s.getId(), ContentType.AUTHORITY);
		return true;
	}

	public synchronized Authority copy(Authority a, PropertyAttributeSetDescriptor d) {
		if (a == null) {
			return null;
		}
		Authority c = new Authority(a.getDescription(), a.getId());
		c.setFetchedProperties(filter(a.getFetchedProperties(), d));
		return c;
	}

	// ------------------------------------------------------------------------------------------ namespaces, versions

	public synchronized Namespace namespace(int id) {
		return namespaces.get(id);
	}

	public synchronized Namespace namespace(String name) {
		for (Namespace n : namespaces.values()) {
			if (same(n.getName(), name)) {
				return n;
			}
		}
		return null;
	}

	public synchronized Namespace namespaceByCode(String code) {
		for (Namespace n : namespaces.values()) {
			if (same(n.getCode(), code)) {
				return n;
			}
		}
		return null;
	}

	public synchronized Namespace requireNamespace(int id) throws DTSException {
		Namespace n = namespaces.get(id);
		if (n == null) {
			throw new DTSException("Namespace id " + id + " does not exist.");
		}
		return n;
	}

	/** The stored namespace the given one names (by id, else by name). */
	synchronized Namespace resolve(Namespace n) throws DTSException {
		Namespace s = n.getId() > 0 ? namespaces.get(n.getId()) : null;
		if (s == null) {
			s = namespace(n.getName());
		}
		if (s == null) {
			throw new DTSException("Namespace '" + n.getName() + "' does not exist.");
		}
		return s;
	}

	public synchronized boolean isOntylog(int ns) {
		Namespace n = namespaces.get(ns);
		return n != null && (n.getNamespaceType() == NamespaceType.ONTYLOG || n.getNamespaceType() == NamespaceType.ONTYLOG_EXTENSION);
	}

	/** The namespace and the one it is linked to (an extension sees the content of the namespace it extends). */
	synchronized List<Integer> visible(int ns) {
		List<Integer> l = new ArrayList<Integer>();
		l.add(ns);
		Namespace n = namespaces.get(ns);
		if (n != null && n.getLinkedNamespaceId() > 0 && n.getLinkedNamespaceId() != ns) {
			l.add(n.getLinkedNamespaceId());
		}
		return l;
	}

	public synchronized Namespace addNamespace(Namespace n) throws DTSException {
		if (n.getName() == null || n.getName().trim().length() == 0) {
			throw new DTSException("A namespace needs a name.");
		}
		if (namespace(n.getName()) != null) {
			throw new DTSException("Namespace '" + n.getName() + "' already exists.");
		}
		if (n.getId() > 0 && namespaces.containsKey(n.getId())) {
			throw new DTSException("Namespace id " + n.getId() + " is in use.");
		}
		NamespaceType type = n.getNamespaceType() == null ? NamespaceType.THESAURUS : n.getNamespaceType();
		int linked = n.getLinkedNamespaceId();
		if (type == NamespaceType.ONTYLOG_EXTENSION) {
			Namespace l = namespaces.get(linked);
			if (l == null || l.getNamespaceType() != NamespaceType.ONTYLOG) {
				throw new DTSException("An Ontylog extension namespace must be linked to an Ontylog namespace.");
			}
		} else if (linked > 0 && !namespaces.containsKey(linked)) {
			throw new DTSException("Linked namespace id " + linked + " does not exist.");
		}
		if (n.getCode() != null && n.getCode().length() > 0 && namespaceByCode(n.getCode()) != null) {
			throw new DTSException("Namespace code '" + n.getCode() + "' is in use.");
		}
		int id = id(n.getId());
		Namespace s = new Namespace(n.getName(), id, code(n.getCode(), "NS", id), n.getAuthority() == null ? null : resolve(n.getAuthority()),
				type, linked > 0 ? linked : -1, n.isLocal(), n.isWritable());
		s.setFetchedProperties(n.getFetchedProperties());
		namespaces.put(id, s);
		ContentVersion w = new ContentVersion("Working", id(0), id, ContentType.NAMESPACE, null);
		w.setWorkingVersion(true);
		w.setRevisionDate(new Date());
		versions.add(w);
		return s;
	}

	public synchronized boolean updateNamespace(Namespace old, Namespace n) throws DTSException {
		Namespace s = resolve(old);
		if (n.getName() != null && !n.getName().equals(s.getName())) {
			Namespace o = namespace(n.getName());
			if (o != null && o != s) {
				throw new DTSException("Namespace '" + n.getName() + "' already exists.");
			}
			s.setName(n.getName());
		}
		if (n.getCode() != null && n.getCode().length() > 0) {
			s.setCode(n.getCode());
		}
		if (n.getAuthority() != null) {
			s.setAuthority(resolve(n.getAuthority()));
		}
		s.setWritable(n.isWritable());
		s.setLocal(n.isLocal());
		s.setFetchedProperties(n.getFetchedProperties());
		return true;
	}

	/** Removes the namespace with everything in it; refused while an extension is linked to it. */
	public synchronized boolean deleteNamespace(Namespace n) throws DTSException {
		Namespace s = resolve(n);
		for (Namespace o : namespaces.values()) {
			if (o != s && o.getLinkedNamespaceId() == s.getId()) {
				throw new DTSException("Namespace '" + o.getName() + "' is linked to '" + s.getName() + "'.");
			}
		}
		int ns = s.getId();
		List<Item> gone = new ArrayList<Item>();
		for (Item i : items.values()) {
			if (i.ns == ns) {
				gone.add(i);
			}
		}
		for (Item i : gone) {
			removeItem(i);
		}
		for (int k = types.size() - 1; k >= 0; k--) {
			DTSObject t = types.get(k);
			if (t.getContentType() == ContentType.NAMESPACE.getValue() && t.getContentId() == ns) {
				types.remove(k);
				assignedValidators.remove(t);
				roots.remove(t);
			}
		}
		for (int k = validators.size() - 1; k >= 0; k--) {
			if (validators.get(k).getNamespaceId() == ns) {
				validators.remove(k);
			}
		}
		removeContent(ns, ContentType.NAMESPACE);
		namespaces.remove(ns);
		return true;
	}

	private void removeContent(int contentId, ContentType ct) {
		for (int k = versions.size() - 1; k >= 0; k--) {
			ContentVersion v = versions.get(k);
			if (v.getContentId() == contentId && v.getContentType() == ct) {
				versions.remove(k);
			}
		}
		if (ct == ContentType.AUTHORITY) {
			for (int k = types.size() - 1; k >= 0; k--) {
				DTSObject t = types.get(k);
				if (t.getContentType() == ct.getValue() && t.getContentId() == contentId) {
					types.remove(k);
				}
			}
		}
	}

	public synchronized Namespace copy(Namespace n, PropertyAttributeSetDescriptor d) {
		if (n == null) {
			return null;
		}
		Namespace c = new Namespace(n.getName(), n.getId(), n.getCode(), copy(n.getAuthority(), null), n.getNamespaceType(),
				n.getLinkedNamespaceId(), n.isLocal(), n.isWritable());
		List<ContentVersion> vs = versions(n.getId(), ContentType.NAMESPACE);
		ContentVersion[] va = new ContentVersion[vs.size()];
		for (int k = 0; k < va.length; k++) {
			va[k] = copy(vs.get(k), null);
		}
		c.setContentVersions(va);
		c.setFetchedProperties(filter(n.getFetchedProperties(), d));
		return c;
	}

	public synchronized List<Namespace> copies(Collection<Namespace> l, PropertyAttributeSetDescriptor d) {
		List<Namespace> r = new ArrayList<Namespace>();
		for (Namespace n : l) {
			r.add(copy(n, d));
		}
		return r;
	}

	/** The versions of a namespace or subset: the working version first, then releases newest first. */
	public synchronized List<ContentVersion> versions(int contentId, ContentType ct) {
		List<ContentVersion> l = new ArrayList<ContentVersion>();
		for (ContentVersion v : versions) {
			if (v.getContentId() == contentId && v.getContentType() == ct) {
				l.add(v);
			}
		}
		java.util.Collections.sort(l, new java.util.Comparator<ContentVersion>() {
			public int compare(ContentVersion a, ContentVersion b) {
				if (a.isWorkingVersion() != b.isWorkingVersion()) {
					return a.isWorkingVersion() ? -1 : 1;
				}
				Date da = a.getReleaseDate(), db = b.getReleaseDate();
				return da == null || db == null ? 0 : db.compareTo(da);
			}
		});
		return l;
	}

	public synchronized ContentVersion version(int id) {
		for (ContentVersion v : versions) {
			if (v.getId() == id) {
				return v;
			}
		}
		return null;
	}

	public synchronized ContentVersion version(String name, int contentId, ContentType ct) {
		for (ContentVersion v : versions(contentId, ct)) {
			if (same(v.getName(), name)) {
				return v;
			}
		}
		return null;
	}

	/** Adds a release (or, with a null date, replaces nothing and adds a working version) of a namespace or subset. */
	public synchronized ContentVersion addVersion(ContentVersion v) throws DTSException {
		ContentType ct = v.getContentType() == null ? ContentType.NAMESPACE : v.getContentType();
		if (ct == ContentType.NAMESPACE && !namespaces.containsKey(v.getContentId())) {
			throw new DTSException("Namespace id " + v.getContentId() + " does not exist.");
		}
		if (ct == ContentType.SUBSET && subsets.get(v.getContentId()) == null) {
			throw new DTSException("Subset id " + v.getContentId() + " does not exist.");
		}
		if (v.getName() == null || version(v.getName(), v.getContentId(), ct) != null) {
			throw new DTSException("Version '" + v.getName() + "' is missing a name or already exists.");
		}
		ContentVersion s = new ContentVersion(v.getName(), id(v.getId()), v.getContentId(), ct, v.getReleaseDate());
		s.setWorkingVersion(v.isWorkingVersion() || v.getReleaseDate() == null);
		s.setRevisionDate(v.getRevisionDate() == null ? v.getReleaseDate() : v.getRevisionDate());
		s.setFetchedProperties(v.getFetchedProperties());
		versions.add(s);
		return s;
	}

	/** The stored version the given one names (by id, else by name within its content). */
	synchronized ContentVersion resolve(ContentVersion v) throws DTSException {
		ContentVersion s = v.getId() > 0 ? version(v.getId()) : null;
		if (s == null) {
			s = version(v.getName(), v.getContentId(), v.getContentType());
		}
		if (s == null) {
			throw new DTSException("Version '" + v.getName() + "' does not exist.");
		}
		return s;
	}

	public synchronized ContentVersion copy(ContentVersion v, PropertyAttributeSetDescriptor d) {
		if (v == null) {
			return null;
		}
		// A working version is handed out dated (its revision date), as the callers take a version's release date for
		// the snapshot of the concepts in it (e.g. TQL ConSet files and subset expressions).
		Date released = v.getReleaseDate() == null && v.isWorkingVersion() ? v.getRevisionDate() : v.getReleaseDate();
		ContentVersion c = new ContentVersion(v.getName(), v.getId(), v.getContentId(), v.getContentType(), released);
		c.setWorkingVersion(v.isWorkingVersion());
		c.setRevisionDate(v.getRevisionDate());
		c.setFetchedProperties(filter(v.getFetchedProperties(), d));
		return c;
	}

	// ------------------------------------------------------------------------------------------ type objects

	/** The types of a class belonging to the namespace (and, for an extension, to the namespace it extends); all when ns <= 0. */
	public synchronized <T extends DTSObject> List<T> types(Class<T> c, int ns) {
		List<T> l = new ArrayList<T>();
		List<Integer> vis = visible(ns);
		for (Integer v : vis) {
			for (DTSObject t : types) {
				if (c.isInstance(t) && (ns <= 0 || (t.getContentId() == v && t.getContentType() == ContentType.NAMESPACE.getValue()))) {
					l.add(c.cast(t));
				}
			}
			if (ns <= 0) {
				break;
			}
		}
		return l;
	}

	/** Types of a class attached to subsets or authorities (content type 2 or 4); all contents when contentId <= 0. */
	public synchronized <T extends DTSObject> List<T> contentTypes(Class<T> c, int contentId, ContentType ct) {
		List<T> l = new ArrayList<T>();
		for (DTSObject t : types) {
			if (c.isInstance(t) && t.getContentType() == ct.getValue() && (contentId <= 0 || t.getContentId() == contentId)) {
				l.add(c.cast(t));
			}
		}
		return l;
	}

	public synchronized List<DTSPropertyType> propertyTypes(int ns, ModifiesItemType attaches) {
		List<DTSPropertyType> l = new ArrayList<DTSPropertyType>();
		for (DTSPropertyType t : types(DTSPropertyType.class, ns)) {
			if (attaches == null || t.getAttachesTo() == attaches) {
				l.add(t);
			}
		}
		return l;
	}

	public synchronized List<QualifierType> qualifierTypes(int ns, QualifiesItemType q) {
		List<QualifierType> l = new ArrayList<QualifierType>();
		for (QualifierType t : types(QualifierType.class, ns)) {
			if (q == null || t.getQualifies() == q) {
				l.add(t);
			}
		}
		return l;
	}

	public synchronized List<AssociationType> associationTypes(int ns, ItemsConnected ic) {
		List<AssociationType> l = new ArrayList<AssociationType>();
		for (AssociationType t : types(AssociationType.class, ns)) {
			if (ic == null || t.getItemsConnected() == ic) {
				l.add(t);
			}
		}
		return l;
	}

	/** The type of the class named so in the namespace (or the one it extends); null if none. */
	public synchronized <T extends DTSObject> T type(Class<T> c, String name, int ns) {
		for (T t : types(c, ns)) {
			if (same(t.getName(), name)) {
				return t;
			}
		}
		return null;
	}

	/** By the id of the given type in its content (type ids are kept per namespace, as the client looks them up). */
	public synchronized <T extends DTSObject> T typeById(Class<T> c, DTSObject in) {
		for (DTSObject t : types) {
			if (c.isInstance(t) && t.getId() == in.getId() && t.getContentId() == in.getContentId()
					&& t.getContentType() == in.getContentType()) {
				return c.cast(t);
			}
		}
		return null;
	}

	/** The stored type the given (client) type object names: by id, else by name in its namespace. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends DTSObject> T resolve(T t) throws DTSException {
		if (t == null) {
			throw new DTSException("No type given.");
		}
		Class<T> c = (Class<T>) baseClass(t);
		T s = t.getId() > 0 ? typeById(c, t) : null;
		if (s == null && t.getName() != null) {
			for (DTSObject o : types) {
				if (c.isInstance(o) && same(o.getName(), t.getName()) && o.getContentId() == t.getContentId()
						&& o.getContentType() == t.getContentType()) {
					s = c.cast(o);
					break;
				}
			}
			if (s == null && t.getContentType() == ContentType.NAMESPACE.getValue()) {
				s = type(c, t.getName(), t.getContentId());
			}
		}
		if (s == null) {
			throw new DTSException(c.getSimpleName() + " '" + t.getName() + "' does not exist.");
		}
		return s;
	}

	private static Class<?> baseClass(DTSObject t) {
		Class<?>[] bases = { DTSPropertyType.class, QualifierType.class, AssociationType.class, DTSRoleType.class, Kind.class };
		for (Class<?> b : bases) {
			if (b.isInstance(t)) {
				return b;
			}
		}
		return t.getClass();
	}

	/** Stores a new type object (kind, property/qualifier/association/role type); the name must be new in its content. */
	public synchronized <T extends DTSObject> T addType(T t) throws DTSException {
		if (t.getName() == null || t.getName().trim().length() == 0) {
			throw new DTSException("A type needs a name.");
		}
		if (t.getContentType() == ContentType.NAMESPACE.getValue() && !namespaces.containsKey(t.getContentId())) {
			throw new DTSException("Namespace id " + t.getContentId() + " does not exist.");
		}
		for (DTSObject o : types) {
			if (baseClass(o) == baseClass(t) && same(o.getName(), t.getName()) && o.getContentId() == t.getContentId()
					&& o.getContentType() == t.getContentType()) {
				throw new DTSException(baseClass(t).getSimpleName() + " '" + t.getName() + "' already exists.");
			}
		}
		if (t.getId() > 0 && typeById(DTSObject.class, t) != null) {
			throw new DTSException("Type id " + t.getId() + " is in use.");
		}
		t.setId(id(t.getId()));
		t.setCode(code(t.getCode(), prefix(t), t.getId()));
		if (t instanceof DTSRoleType) {
			DTSRoleType r = (DTSRoleType) t;
			r.setDomainKind(kindOrNull(r.getDomainKind()));
			r.setRangeKind(kindOrNull(r.getRangeKind()));
		}
		// the import creates property types with no value size; they get the default one
		if (t instanceof DTSPropertyType && ((DTSPropertyType) t).getValueSize() == null) {
			((DTSPropertyType) t).setValueSize(PropertyValueSize.INDEXABLE);
		}
		types.add(t);
		return t;
	}

	private Kind kindOrNull(Kind k) throws DTSException {
		return k == null || k.getId() == Kind.NO_KIND.getId() && k.getName() != null && k.getName().equals(Kind.NO_KIND.getName()) ? k : resolve(k);
	}

	private static String prefix(DTSObject t) {
		return t instanceof Kind ? "K" : t instanceof DTSPropertyType ? "P" : t instanceof QualifierType ? "Q"
				: t instanceof AssociationType ? "A" : t instanceof DTSRoleType ? "R" : "X";
	}

	// ------------------------------------------------------------------------------------------ validators

	public synchronized Validator addValidator(Validator v) throws DTSException {
		if (v.getName() == null || validator(v.getName(), v.getNamespaceId()) != null) {
			throw new DTSException("Validator '" + v.getName() + "' is missing a name or already exists.");
		}
		v.setId(id(v.getId()));
		validators.add(v);
		return v;
	}

	public synchronized Validator validator(String name, int ns) {
		for (Validator v : validators) {
			if (same(v.getName(), name) && (ns <= 0 || v.getNamespaceId() == ns || v.getNamespaceId() <= 0)) {
				return v;
			}
		}
		return null;
	}

	public synchronized Validator validator(int id) {
		for (Validator v : validators) {
			if (v.getId() == id) {
				return v;
			}
		}
		return null;
	}

	public synchronized List<Validator> validators(int ns) {
		List<Validator> l = new ArrayList<Validator>();
		for (Validator v : validators) {
			if (ns <= 0 || v.getNamespaceId() == ns || v.getNamespaceId() <= 0) {
				l.add(v);
			}
		}
		return l;
	}

	/** Assigns the validator to a property or qualifier type (null validator: removes the assignment). */
	public synchronized boolean assignValidator(DTSObject item, Validator v) throws DTSException {
		DTSObject t = resolve(item);
		if (v == null) {
			return assignedValidators.remove(t) != null;
		}
		Validator s = v.getId() > 0 ? validator(v.getId()) : validator(v.getName(), v.getNamespaceId());
		if (s == null) {
			throw new DTSException("Validator '" + v.getName() + "' does not exist.");
		}
		assignedValidators.put(t, s.getId());
		return true;
	}

	public synchronized Validator validatorFor(DTSObject item) throws DTSException {
		Integer id = assignedValidators.get(resolve(item));
		return id == null ? null : validator(id);
	}

	/** Checks a value against the validator of its property or qualifier type. */
	void validate(DTSObject type, String value) throws DTSException {
		Integer vid = assignedValidators.get(type);
		Validator v = vid == null ? null : validator(vid);
		if (v == null || value == null) {
			return;
		}
		boolean ok = v.getValidatorMethod() == Validator.ValidatorMethod.LIST ? v.getPermittedValues().contains(value)
				: v.getRegex() == null || Pattern.compile(v.getRegex()).matcher(value).matches();
		if (!ok) {
			throw new DTSException(v.getErrorMessage() != null ? v.getErrorMessage() : "'" + value + "' is not valid for " + type.getName() + ".");
		}
	}

	// ------------------------------------------------------------------------------------------ concepts and terms: lookup

	/** By id (ns <= 0: any namespace). */
	public synchronized Item item(boolean term, int id, int ns) {
		Item i = items.get(id);
		return i != null && i.term == term && (ns <= 0 || i.ns == ns) ? i : null;
	}

	public synchronized Item itemByCode(boolean term, String code, int ns) {
		if (code == null) {
			return null;
		}
		for (Item i : items.values()) {
			if (i.term == term && (ns <= 0 || i.ns == ns) && code.equals(i.code)) {
				return i;
			}
		}
		return null;
	}

	/** By exact name (case ignored when no exact match), DELETED ones hidden. */
	public synchronized Item itemByName(boolean term, String name, int ns) {
		List<Item> l = itemsByName(term, name, ns);
		return l.isEmpty() ? null : l.get(0);
	}

	public synchronized List<Item> itemsByName(boolean term, String name, int ns) {
		List<Item> exact = new ArrayList<Item>(), other = new ArrayList<Item>();
		if (name == null) {
			return exact;
		}
		for (Item i : items.values()) {
			if (i.term == term && (ns <= 0 || i.ns == ns) && i.status != ItemStatus.DELETED && name.equalsIgnoreCase(i.name)) {
				(name.equals(i.name) ? exact : other).add(i);
			}
		}
		exact.addAll(other);
		return exact;
	}

	/** The stored item a client object names: by id, else code, else name (in its namespace); null if none. */
	public synchronized Item find(DTSObject o) {
		if (o == null) {
			return null;
		}
		boolean term = o instanceof Term;
		Item i = o.getId() > 0 ? item(term, o.getId(), o.getNamespaceId()) : null;
		if (i == null && o.getCode() != null && o.getCode().length() > 0) {
			i = itemByCode(term, o.getCode(), o.getNamespaceId());
		}
		if (i == null && o.getId() <= 0 && (o.getCode() == null || o.getCode().length() == 0)) {
			i = itemByName(term, o.getName(), o.getNamespaceId());
		}
		return i;
	}

	public synchronized Item require(DTSObject o) throws DTSException {
		Item i = find(o);
		if (i == null) {
			throw new DTSException((o instanceof Term ? "Term" : "Concept") + " '" + (o == null ? null : o.getName()) + "' does not exist.");
		}
		return i;
	}

	/** Items of a namespace (ns <= 0: all; ns in nsList when given) with the status (null: all but DELETED). */
	public synchronized List<Item> items(boolean term, int ns, ItemStatus status) {
		List<Item> l = new ArrayList<Item>();
		for (Item i : items.values()) {
			if (i.term == term && (ns <= 0 || i.ns == ns) && statusOk(i, status)) {
				l.add(i);
			}
		}
		return l;
	}

	static boolean statusOk(Item i, ItemStatus status) {
		return status == null ? i.status != ItemStatus.DELETED : i.status == status;
	}

	// ------------------------------------------------------------------------------------------ hierarchy

	/** Stated defining concepts that are not already ancestors of another defining concept: the inferred parents. */
	public synchronized List<Item> parents(Item i) {
		List<Item> l = new ArrayList<Item>();
		for (Item p : i.parents) {
			if (p.status == ItemStatus.DELETED) {
				continue;
			}
			boolean redundant = false;
			for (Item q : i.parents) {
				if (q != p && q.status != ItemStatus.DELETED && ancestors(q).contains(p)) {
					redundant = true;
					break;
				}
			}
			if (!redundant && !l.contains(p)) {
				l.add(p);
			}
		}
		return l;
	}

	public synchronized Set<Item> ancestors(Item i) {
		Set<Item> s = new LinkedHashSet<Item>();
		List<Item> todo = new ArrayList<Item>(i.parents);
		while (!todo.isEmpty()) {
			Item p = todo.remove(0);
			if (p != i && p.status != ItemStatus.DELETED && s.add(p)) {
				todo.addAll(p.parents);
			}
		}
		return s;
	}

	/** The inferred children (also from extension namespaces). */
	public synchronized List<Item> children(Item i) {
		List<Item> l = new ArrayList<Item>();
		for (Item c : items.values()) {
			if (!c.term && c.status != ItemStatus.DELETED && c.parents.contains(i) && parents(c).contains(i)) {
				l.add(c);
			}
		}
		return l;
	}

	public synchronized Set<Item> descendants(Item i) {
		Set<Item> s = new LinkedHashSet<Item>();
		List<Item> todo = new ArrayList<Item>(children(i));
		while (!todo.isEmpty()) {
			Item c = todo.remove(0);
			if (c != i && s.add(c)) {
				todo.addAll(children(c));
			}
		}
		return s;
	}

	/** Thesaurus hierarchy by an association type (e.g. "Parent Of", source = parent): the targets. */
	public synchronized List<Item> assocTargets(Item i, AssociationType t) {
		List<Item> l = new ArrayList<Item>();
		for (Attr a : i.assocs) {
			if (a.type == t && a.target.status != ItemStatus.DELETED) {
				l.add(a.target);
			}
		}
		return l;
	}

	public synchronized List<Item> assocSources(Item i, AssociationType t) {
		List<Item> l = new ArrayList<Item>();
		for (Item s : items.values()) {
			if (s.status == ItemStatus.DELETED) {
				continue;
			}
			for (Attr a : s.assocs) {
				if (a.type == t && a.target == i && !l.contains(s)) {
					l.add(s);
				}
			}
		}
		return l;
	}

	/** Roots of a thesaurus axis: registered roots, else the concepts that have targets but are no target themselves. */
	public synchronized List<Item> assocRoots(AssociationType t, int ns) {
		List<Item> reg = roots.get(t);
		if (reg != null && !reg.isEmpty()) {
			return new ArrayList<Item>(reg);
		}
		List<Item> l = new ArrayList<Item>();
		for (Item i : items(false, ns, null)) {
			if (!assocTargets(i, t).isEmpty() && assocSources(i, t).isEmpty()) {
				l.add(i);
			}
		}
		return l;
	}

	public synchronized void addRoot(AssociationType t, DTSConcept c) throws DTSException {
		AssociationType s = t == null ? null : resolve(t);
		Item i = require(c);
		List<Item> l = roots.get(s);
		if (l == null) {
			roots.put(s, l = new ArrayList<Item>());
		}
		if (!l.contains(i)) {
			l.add(i);
		}
	}

	/** The "Parent Of" association types of a thesaurus namespace (its navigation axis). */
	public synchronized List<AssociationType> axes(int ns) {
		List<AssociationType> l = new ArrayList<AssociationType>();
		for (AssociationType t : associationTypes(ns, ItemsConnected.CONCEPTS)) {
			if ("Parent Of".equalsIgnoreCase(t.getName())) {
				l.add(t);
			}
		}
		return l;
	}

	/** Navigation children: the inferred ones in Ontylog namespaces, the "Parent Of" targets in thesauri. */
	public synchronized List<Item> navChildren(Item i) {
		if (isOntylog(i.ns)) {
			return children(i);
		}
		List<Item> l = new ArrayList<Item>();
		for (AssociationType t : axes(i.ns)) {
			l.addAll(assocTargets(i, t));
		}
		return distinct(l);
	}

	public synchronized List<Item> navParents(Item i) {
		if (isOntylog(i.ns)) {
			return parents(i);
		}
		List<Item> l = new ArrayList<Item>();
		for (AssociationType t : axes(i.ns)) {
			l.addAll(assocSources(i, t));
		}
		return distinct(l);
	}

	/** Navigation roots of a namespace: Ontylog concepts without parents in it, or the thesaurus axis roots. */
	public synchronized List<Item> navRoots(int ns) {
		List<Item> l = new ArrayList<Item>();
		if (isOntylog(ns)) {
			for (Item i : items(false, ns, null)) {
				boolean inside = false;
				for (Item p : parents(i)) {
					inside |= p.ns == ns;
				}
				if (!inside) {
					l.add(i);
				}
			}
			return l;
		}
		for (AssociationType t : axes(ns)) {
			l.addAll(assocRoots(t, ns));
		}
		return distinct(l);
	}

	/** All roles: the defining ones and those inherited from the ancestors (one per type and value). */
	public synchronized List<Attr> allRoles(Item i) {
		List<Attr> l = new ArrayList<Attr>(i.roles);
		for (Item a : ancestors(i)) {
			for (Attr r : a.roles) {
				boolean have = false;
				for (Attr x : l) {
					have |= x.type == r.type && x.target == r.target;
				}
				if (!have) {
					l.add(r);
				}
			}
		}
		return l;
	}

	// ------------------------------------------------------------------------------------------ copies (model objects)

	/** A concept (OntylogConcept in Ontylog namespaces) with name, id, code, status, kind and primitive flag only. */
	public synchronized DTSConcept ref(Item i) {
		if (i == null) {
			return null;
		}
		if (isOntylog(i.ns)) {
			OntylogConcept c = new OntylogConcept(i.name, i.id, i.code, i.ns);
			c.setStatus(i.status);
			c.setFetchedKind(i.kind == null ? Kind.NO_KIND : i.kind);
			c.setFetchedPrimitive(i.primitive);
			return c;
		}
		DTSConcept c = new DTSConcept(i.name, i.id, i.code, i.ns);
		c.setStatus(i.status);
		return c;
	}

	public synchronized OntylogConcept oref(Item i) {
		DTSConcept c = ref(i);
		if (c == null || c instanceof OntylogConcept) {
			return (OntylogConcept) c;
		}
		OntylogConcept o = new OntylogConcept(i.name, i.id, i.code, i.ns);
		o.setStatus(i.status);
		return o;
	}

	public synchronized Term termRef(Item i) {
		if (i == null) {
			return null;
		}
		Term t = new Term(i.name, i.id, i.code, i.ns);
		t.setStatus(i.status);
		return t;
	}

	/** A copy of the concept holding the attributes the descriptor asks for (null descriptor: none). */
	public synchronized DTSConcept copy(Item i, ConceptAttributeSetDescriptor d) {
		return copy(i, d, d == null ? null : d.getSnapshotDate());
	}

	public synchronized DTSConcept copy(Item i, ConceptAttributeSetDescriptor d, Date snapshot) {
		if (i == null) {
			return null;
		}
		DTSConcept c = ref(i);
		// Without a snapshot the copy shows the current state, so it carries the time it was taken
		// (callers read the version in effect at a concept's snapshot date).
		c.setSnapshotDate(snapshot != null ? snapshot : new Date());
		Attr pref = preferred(i);
		if (pref != null) {
			c.setFetchedPreferredTerm(synonym(c, pref));
		}
		if (d == null) {
			return c;
		}
		int limit = d.getAttributesLimit();
		for (Attr a : i.props) {
			if (d.wantsProperty((DTSPropertyType) a.type) && c.getFetchedProperties().length < limit) {
				c.addProperty(property(a));
			}
		}
		for (Attr a : i.syns) {
			if (d.wantsSynonym((AssociationType) a.type) && c.getFetchedSynonyms().length < limit) {
				c.addSynonym(synonym(c, a));
			}
		}
		for (Attr a : i.assocs) {
			if (d.wantsConceptAssociation((AssociationType) a.type) && c.getFetchedConceptAssociations().length < limit) {
				c.addConceptAssociation(conceptAssociation(c, a, ref(a.target)));
			}
		}
		if (d.getAllInverseConceptAssociationTypes() || d.getInverseConceptAssociationTypes().length > 0) {
			for (Item s : items.values()) {
				for (Attr a : s.assocs) {
					if (a.target == i && d.wantsInverseConceptAssociation((AssociationType) a.type)
							&& c.getFetchedInverseConceptAssociations().length < limit) {
						c.addInverseConceptAssociation(conceptAssociation(ref(s), a, c));
					}
				}
			}
		}
		if (c instanceof OntylogConcept) {
			OntylogConcept o = (OntylogConcept) c;
			if (d.isDefinedViewAttributes()) {
				for (Item p : i.parents) {
					o.addDefiningConcept(oref(p));
				}
				for (Attr r : i.roles) {
					o.addDefiningRole(role(r));
				}
			}
			for (Attr r : allRoles(i)) {
				if (d.wantsRole((DTSRoleType) r.type) && o.getFetchedRoles().length < limit) {
					o.addRole(role(r));
				}
			}
			if (d.getAllInverseRoleTypes() || d.getInverseRoleTypes().length > 0) {
				for (Item s : items.values()) {
					for (Attr r : s.roles) {
						if (r.target == i && d.wantsInverseRole((DTSRoleType) r.type) && o.getFetchedInverseRoles().length < limit) {
							DTSRole x = new DTSRole((DTSRoleType) r.type, oref(s), r.modifier, r.group);
							o.addInverseRole(x);
						}
					}
				}
			}
			if (d.isSuperconcepts()) {
				List<OntylogConcept> l = new ArrayList<OntylogConcept>();
				for (Item p : parents(i)) {
					l.add(oref(p));
				}
				o.setFetchedSuperconcepts(l.toArray(new OntylogConcept[l.size()]));
			}
			if (d.isSubconcepts()) {
				List<OntylogConcept> l = new ArrayList<OntylogConcept>();
				for (Item p : children(i)) {
					l.add(oref(p));
				}
				o.setFetchedSubconcepts(l.toArray(new OntylogConcept[l.size()]));
			}
		}
		return c;
	}

	public synchronized List<DTSConcept> copies(Collection<Item> l, ConceptAttributeSetDescriptor d, Date snapshot) {
		List<DTSConcept> r = new ArrayList<DTSConcept>();
		for (Item i : l) {
			r.add(copy(i, d, snapshot != null ? snapshot : d == null ? null : d.getSnapshotDate()));
		}
		return r;
	}

	/** A copy of the term holding the attributes the descriptor asks for (null descriptor: none). */
	public synchronized Term copy(Item i, TermAttributeSetDescriptor d) {
		return copy(i, d, d == null ? null : d.getSnapshotDate());
	}

	public synchronized Term copy(Item i, TermAttributeSetDescriptor d, Date snapshot) {
		if (i == null) {
			return null;
		}
		Term t = termRef(i);
		t.setSnapshotDate(snapshot);
		if (d == null) {
			return t;
		}
		int limit = d.getAttributesLimit();
		for (Attr a : i.props) {
			if (d.wantsProperty((DTSPropertyType) a.type) && t.getFetchedProperties().length < limit) {
				t.addProperty(property(a));
			}
		}
		for (Attr a : i.assocs) {
			if (d.wantsTermAssociation((AssociationType) a.type) && t.getFetchedTermAssociations().length < limit) {
				t.addTermAssociation(termAssociation(t, a, termRef(a.target)));
			}
		}
		boolean inv = d.getAllInverseTermAssociationTypes() || d.getInverseTermAssociationTypes().length > 0;
		boolean syn = d.getAllSynonymTypes() || d.getSynonymTypes().length > 0;
		if (inv || syn) {
			for (Item s : items.values()) {
				for (Attr a : s.assocs) {
					if (inv && a.target == i && s.term && d.wantsInverseTermAssociation((AssociationType) a.type)
							&& t.getFetchedInverseTermAssociations().length < limit) {
						t.addInverseTermAssociation(termAssociation(termRef(s), a, t));
					}
				}
				for (Attr a : s.syns) {
					if (syn && a.target == i && d.wantsSynonym((AssociationType) a.type) && t.getFetchedSynonyms().length < limit) {
						Synonym x = new Synonym(ref(s), (AssociationType) a.type, t, a.preferred);
						x.setFetchedQualifiers(a.quals.toArray(new DTSQualifier[0]));
						t.addSynonym(x);
					}
				}
			}
		}
		return t;
	}

	public synchronized List<Term> termCopies(Collection<Item> l, TermAttributeSetDescriptor d, Date snapshot) {
		List<Term> r = new ArrayList<Term>();
		for (Item i : l) {
			r.add(copy(i, d, snapshot != null ? snapshot : d == null ? null : d.getSnapshotDate()));
		}
		return r;
	}

	Attr preferred(Item i) {
		for (Attr a : i.syns) {
			if (a.preferred) {
				return a;
			}
		}
		return null;
	}

	static DTSProperty property(Attr a) {
		DTSProperty p = new DTSProperty((DTSPropertyType) a.type, a.value);
		p.setFetchedQualifiers(a.quals.toArray(new DTSQualifier[0]));
		return p;
	}

	Synonym synonym(DTSConcept c, Attr a) {
		Synonym s = new Synonym(c, (AssociationType) a.type, termRef(a.target), a.preferred);
		s.setFetchedQualifiers(a.quals.toArray(new DTSQualifier[0]));
		return s;
	}

	static ConceptAssociation conceptAssociation(DTSConcept from, Attr a, DTSConcept to) {
		ConceptAssociation x = new ConceptAssociation(from, (AssociationType) a.type, to);
		x.setFetchedQualifiers(a.quals.toArray(new DTSQualifier[0]));
		return x;
	}

	static TermAssociation termAssociation(Term from, Attr a, Term to) {
		TermAssociation x = new TermAssociation(from, (AssociationType) a.type, to);
		x.setFetchedQualifiers(a.quals.toArray(new DTSQualifier[0]));
		return x;
	}

	DTSRole role(Attr r) {
		return new DTSRole((DTSRoleType) r.type, oref(r.target), r.modifier, r.group);
	}

	/** The properties the descriptor asks for (null descriptor: none). */
	static DTSProperty[] filter(DTSProperty[] props, PropertyAttributeSetDescriptor d) {
		List<DTSProperty> l = new ArrayList<DTSProperty>();
		if (d != null && props != null) {
			for (DTSProperty p : props) {
				if (d.wantsProperty(p.getPropertyType()) && l.size() < d.getAttributesLimit()) {
					l.add(p);
				}
			}
		}
		return l.toArray(new DTSProperty[l.size()]);
	}

	// ------------------------------------------------------------------------------------------ concepts and terms: writes

	/** Refuses changes to a namespace that is not writable. */
	synchronized void checkWritable(int ns) throws DTSException {
		Namespace n = requireNamespace(ns);
		if (!n.isWritable()) {
			throw new DTSException("Namespace '" + n.getName() + "' is not writable.");
		}
	}

	/** Adds a concept or term with the attributes it carries; name and code must be new among the namespace's items. */
	public synchronized Item addItem(DTSObject o) throws DTSException {
		boolean term = o instanceof Term;
		checkWritable(o.getNamespaceId());
		return addItemUnchecked(itemOnly(o), term);
	}

	/**
	 * A client's add creates the concept or term itself (name, id, code, status, kind); its callers add
	 * the attributes one by one afterwards (TemplateConcept.saveConcept, DTSImportConcept, ImportObject:
	 * "Primitive is not created with concept").
	 */
	private static DTSObject itemOnly(DTSObject o) {
		if (o instanceof Term) {
			Term t = new Term(o.getName(), o.getId(), o.getCode(), o.getNamespaceId());
			t.setStatus(((Term) o).getStatus());
			return t;
		}
		if (o instanceof OntylogConcept) {
			OntylogConcept c = new OntylogConcept(o.getName(), o.getId(), o.getCode(), o.getNamespaceId());
			c.setStatus(((DTSConcept) o).getStatus());
			c.setFetchedKind(((OntylogConcept) o).getFetchedKind());
			return c;
		}
		if (o instanceof DTSConcept) {
			DTSConcept c = new DTSConcept(o.getName(), o.getId(), o.getCode(), o.getNamespaceId());
			c.setStatus(((DTSConcept) o).getStatus());
			return c;
		}
		return o;
	}

	synchronized Item addItemUnchecked(DTSObject o, boolean term) throws DTSException {
		requireNamespace(o.getNamespaceId());
		if (o.getName() == null || o.getName().trim().length() == 0) {
			throw new DTSException("A " + (term ? "term" : "concept") + " needs a name.");
		}
		if (itemByNameExact(term, o.getName(), o.getNamespaceId()) != null) {
			throw new DTSException((term ? "Term" : "Concept") + " '" + o.getName() + "' already exists.");
		}
		if (o.getCode() != null && o.getCode().length() > 0 && itemByCode(term, o.getCode(), o.getNamespaceId()) != null) {
			throw new DTSException("Code '" + o.getCode() + "' is in use.");
		}
		Item used = o.getId() > 0 ? items.get(o.getId()) : null;
		if (used != null && used.ns == o.getNamespaceId()) {
			throw new DTSException("Id " + o.getId() + " is in use.");
		}
		Item i = new Item(term);
		// the client looks items up by id within a namespace: an id used in another namespace gives way to a fresh one
		i.id = id(used != null ? 0 : o.getId());
		i.code = code(o.getCode(), term ? "T" : "C", i.id);
		i.name = o.getName();
		i.ns = o.getNamespaceId();
		items.put(i.id, i);
		try {
			if (o instanceof DTSConcept) {
				DTSConcept c = (DTSConcept) o;
				if (c.getStatus() != null) {
					i.status = c.getStatus();
				}
				for (DTSProperty p : c.getFetchedProperties()) {
					addProperty(i, p);
				}
				for (Synonym s : c.getFetchedSynonyms()) {
					addSynonym(i, s);
				}
				for (ConceptAssociation a : c.getFetchedConceptAssociations()) {
					addAssociation(i, a.getAssociationType(), a.getToConcept(), a.getFetchedQualifiers());
				}
				if (o instanceof OntylogConcept) {
					OntylogConcept oc = (OntylogConcept) o;
					Kind k = oc.getFetchedKind();
					i.kind = k == null || k.getId() == Kind.NO_KIND.getId() && Kind.NO_KIND.getName().equals(k.getName()) ? null : resolve(k);
					i.primitive = oc.getFetchedPrimitive();
					for (OntylogConcept p : oc.getFetchedDefiningConcepts()) {
						addParent(i, p);
					}
					for (DTSRole r : oc.getFetchedDefiningRoles()) {
						addRole(i, r);
					}
				}
			} else if (o instanceof Term) {
				Term t = (Term) o;
				if (t.getStatus() != null) {
					i.status = t.getStatus();
				}
				for (DTSProperty p : t.getFetchedProperties()) {
					addProperty(i, p);
				}
				for (TermAssociation a : t.getFetchedTermAssociations()) {
					addAssociation(i, a.getAssociationType(), a.getToTerm(), a.getFetchedQualifiers());
				}
			}
		} catch (DTSException e) {
			removeItem(i);
			throw e;
		}
		return i;
	}

	private Item itemByNameExact(boolean term, String name, int ns) {
		for (Item i : items.values()) {
			if (i.term == term && i.ns == ns && i.status != ItemStatus.DELETED && name.equals(i.name)) {
				return i;
			}
		}
		return null;
	}

	/** Changes name, code and status (and for Ontylog concepts kind and primitive flag) of a stored item. */
	public synchronized Item updateItem(DTSObject old, DTSObject o) throws DTSException {
		Item i = require(old);
		checkWritable(i.ns);
		if (o.getName() != null && !o.getName().equals(i.name)) {
			Item other = itemByNameExact(i.term, o.getName(), i.ns);
			if (other != null && other != i) {
				throw new DTSException("'" + o.getName() + "' already exists.");
			}
			i.name = o.getName();
		}
		if (o.getCode() != null && o.getCode().length() > 0 && !o.getCode().equals(i.code)) {
			Item other = itemByCode(i.term, o.getCode(), i.ns);
			if (other != null && other != i) {
				throw new DTSException("Code '" + o.getCode() + "' is in use.");
			}
			i.code = o.getCode();
		}
		ItemStatus st = o instanceof DTSConcept ? ((DTSConcept) o).getStatus() : o instanceof Term ? ((Term) o).getStatus() : null;
		if (st != null) {
			i.status = st;
		}
		if (o instanceof OntylogConcept && isOntylog(i.ns)) {
			OntylogConcept oc = (OntylogConcept) o;
			if (oc.getFetchedKind() != null && oc.getFetchedKind().getId() != Kind.NO_KIND.getId()) {
				i.kind = resolve(oc.getFetchedKind());
			}
		}
		return i;
	}

	/** Permanent: removes the item and every attribute pointing at it; otherwise sets its status to DELETED. */
	public synchronized boolean deleteItem(DTSObject o, boolean permanent) throws DTSException {
		Item i = require(o);
		checkWritable(i.ns);
		if (permanent) {
			removeItem(i);
		} else {
			i.status = ItemStatus.DELETED;
		}
		return true;
	}

	synchronized void removeItem(Item i) {
		items.remove(i.id);
		for (Item o : items.values()) {
			o.parents.remove(i);
			removeTargets(o.syns, i);
			removeTargets(o.assocs, i);
			removeTargets(o.roles, i);
		}
		for (List<Item> l : roots.values()) {
			l.remove(i);
		}
		subsets.forget(i);
	}

	private static void removeTargets(List<Attr> l, Item t) {
		for (int k = l.size() - 1; k >= 0; k--) {
			if (l.get(k).target == t) {
				l.remove(k);
			}
		}
	}

	List<DTSQualifier> qualifiers(DTSQualifier[] qs) throws DTSException {
		List<DTSQualifier> l = new ArrayList<DTSQualifier>();
		if (qs != null) {
			for (DTSQualifier q : qs) {
				QualifierType t = resolve(q.getQualifierType());
				validate(t, q.getValue());
				l.add(new DTSQualifier(t, q.getValue()));
			}
		}
		return l;
	}

	public synchronized Attr addProperty(Item i, DTSProperty p) throws DTSException {
		DTSPropertyType t = resolve(p.getPropertyType());
		validate(t, p.getValue());
		Attr a = new Attr();
		a.type = t;
		a.value = p.getValue();
		a.quals.addAll(qualifiers(p.getFetchedQualifiers()));
		i.props.add(a);
		return a;
	}

	/** The stored attribute equal to the given property (type and value); null if none. */
	Attr findProperty(Item i, DTSProperty p) throws DTSException {
		DTSPropertyType t = resolve(p.getPropertyType());
		for (Attr a : i.props) {
			if (a.type == t && (a.value == null ? p.getValue() == null : a.value.equals(p.getValue()))) {
				return a;
			}
		}
		return null;
	}

	public synchronized boolean updateProperty(Item i, DTSProperty old, DTSProperty p) throws DTSException {
		Attr a = findProperty(i, old);
		if (a == null) {
			throw new DTSException("Property " + old.getPropertyType().getName() + " '" + old.getValue() + "' does not exist.");
		}
		DTSPropertyType t = resolve(p.getPropertyType());
		validate(t, p.getValue());
		List<DTSQualifier> q = qualifiers(p.getFetchedQualifiers());
		a.type = t;
		a.value = p.getValue();
		a.quals.clear();
		a.quals.addAll(q);
		return true;
	}

	public synchronized boolean deleteProperty(Item i, DTSProperty p) throws DTSException {
		Attr a = findProperty(i, p);
		if (a == null) {
			throw new DTSException("Property " + p.getPropertyType().getName() + " '" + p.getValue() + "' does not exist.");
		}
		return i.props.remove(a);
	}

	/** Adds a synonym; a term not stored yet is created in the concept's namespace (or the term's own). */
	public synchronized Attr addSynonym(Item c, Synonym s) throws DTSException {
		AssociationType t = resolve(s.getAssociationType());
		Term term = s.getTerm();
		if (term == null) {
			throw new DTSException("A synonym needs a term.");
		}
		Item ti = find(term);
		if (ti == null) {
			Term n = new Term(term.getName(), term.getId(), term.getCode(), term.getNamespaceId() > 0 ? term.getNamespaceId() : c.ns);
			ti = addItemUnchecked(n, true);
		}
		for (Attr a : c.syns) {
			if (a.type == t && a.target == ti) {
				throw new DTSException("Synonym '" + ti.name + "' already exists.");
			}
		}
		Attr a = new Attr();
		a.type = t;
		a.target = ti;
		a.preferred = s.isPreferred();
		a.quals.addAll(qualifiers(s.getFetchedQualifiers()));
		if (a.preferred) {
			for (Attr o : c.syns) {
				o.preferred = false;
			}
		}
		c.syns.add(a);
		return a;
	}

	Attr findSynonym(Item c, Synonym s) throws DTSException {
		AssociationType t = s.getAssociationType() == null ? null : resolve(s.getAssociationType());
		Item ti = find(s.getTerm());
		for (Attr a : c.syns) {
			if ((t == null || a.type == t) && a.target == ti) {
				return a;
			}
		}
		throw new DTSException("Synonym '" + (s.getTerm() == null ? null : s.getTerm().getName()) + "' does not exist.");
	}

	public synchronized boolean updateSynonym(Synonym old, Synonym s) throws DTSException {
		Item c = require(old.getConcept());
		Attr a = findSynonym(c, old);
		if (s.getAssociationType() != null) {
			a.type = resolve(s.getAssociationType());
		}
		if (s.getTerm() != null) {
			Item ti = find(s.getTerm());
			if (ti == null) {
				Term n = new Term(s.getTerm().getName(), -1, s.getTerm().getCode(), s.getTerm().getNamespaceId() > 0 ? s.getTerm().getNamespaceId() : c.ns);
				ti = addItemUnchecked(n, true);
			}
			a.target = ti;
		}
		if (s.isPreferred()) {
			for (Attr o : c.syns) {
				o.preferred = false;
			}
		}
		a.preferred = s.isPreferred();
		List<DTSQualifier> q = qualifiers(s.getFetchedQualifiers());
		a.quals.clear();
		a.quals.addAll(q);
		return true;
	}

	public synchronized boolean deleteSynonym(Synonym s) throws DTSException {
		Item c = require(s.getConcept());
		return c.syns.remove(findSynonym(c, s));
	}

	/** Adds an association from the item to the target (concepts or terms, as the type connects). */
	public synchronized Attr addAssociation(Item from, AssociationType type, DTSObject to, DTSQualifier[] quals) throws DTSException {
		AssociationType t = resolve(type);
		Item target = require(to);
		if (target.term != from.term) {
			throw new DTSException("Association '" + t.getName() + "' connects items of different sorts.");
		}
		for (Attr a : from.assocs) {
			if (a.type == t && a.target == target) {
				throw new DTSException("Association " + from.name + " " + t.getName() + " " + target.name + " already exists.");
			}
		}
		Attr a = new Attr();
		a.type = t;
		a.target = target;
		a.quals.addAll(qualifiers(quals));
		from.assocs.add(a);
		return a;
	}

	Attr findAssociation(Item from, AssociationType type, DTSObject to) throws DTSException {
		AssociationType t = resolve(type);
		Item target = require(to);
		for (Attr a : from.assocs) {
			if (a.type == t && a.target == target) {
				return a;
			}
		}
		throw new DTSException("Association " + from.name + " " + t.getName() + " " + target.name + " does not exist.");
	}

	public synchronized boolean updateAssociation(Item from, AssociationType oldType, DTSObject oldTo, AssociationType type, DTSObject to,
			DTSQualifier[] quals) throws DTSException {
		Attr a = findAssociation(from, oldType, oldTo);
		AssociationType t = resolve(type);
		Item target = require(to);
		List<DTSQualifier> q = qualifiers(quals);
		a.type = t;
		a.target = target;
		a.quals.clear();
		a.quals.addAll(q);
		return true;
	}

	public synchronized boolean deleteAssociation(Item from, AssociationType type, DTSObject to) throws DTSException {
		return from.assocs.remove(findAssociation(from, type, to));
	}

	public synchronized boolean addParent(Item c, DTSConcept parent) throws DTSException {
		Item p = require(parent);
		if (p == c || ancestors(p).contains(c)) {
			throw new DTSException("'" + p.name + "' cannot be a defining concept of '" + c.name + "' (cycle).");
		}
		if (!visible(c.ns).contains(p.ns)) {
			throw new DTSException("'" + p.name + "' is not in a namespace visible from '" + c.name + "'.");
		}
		if (c.parents.contains(p)) {
			return false;
		}
		c.parents.add(p);
		// a concept without a kind takes its defining concept's (the import refreshes the concept for it)
		if (c.kind == null) {
			c.kind = p.kind;
		}
		return true;
	}

	public synchronized boolean deleteParent(Item c, DTSConcept parent) throws DTSException {
		return c.parents.remove(require(parent));
	}

	public synchronized Attr addRole(Item c, DTSRole r) throws DTSException {
		DTSRoleType t = resolve(r.getRoleType());
		Item v = require(r.getValueConcept());
		for (Attr a : c.roles) {
			if (a.type == t && a.target == v && a.group == r.getGroupNum()) {
				throw new DTSException("Role " + t.getName() + " " + v.name + " already exists.");
			}
		}
		Attr a = new Attr();
		a.type = t;
		a.target = v;
		a.group = r.getGroupNum();
		a.modifier = r.getRoleModifier() == null ? RoleModifier.SOME : r.getRoleModifier();
		c.roles.add(a);
		return a;
	}

	Attr findRole(Item c, DTSRole r) throws DTSException {
		DTSRoleType t = resolve(r.getRoleType());
		Item v = require(r.getValueConcept());
		Attr loose = null;
		for (Attr a : c.roles) {
			if (a.type == t && a.target == v) {
				if (a.group == r.getGroupNum()) {
					return a;
				}
				loose = a;
			}
		}
		if (loose == null) {
			throw new DTSException("Role " + t.getName() + " " + v.name + " does not exist.");
		}
		return loose;
	}

	public synchronized boolean updateRole(Item c, DTSRole old, DTSRole r) throws DTSException {
		Attr a = findRole(c, old);
		a.type = resolve(r.getRoleType());
		a.target = require(r.getValueConcept());
		a.group = r.getGroupNum();
		a.modifier = r.getRoleModifier() == null ? RoleModifier.SOME : r.getRoleModifier();
		return true;
	}

	public synchronized boolean deleteRole(Item c, DTSRole r) throws DTSException {
		return c.roles.remove(findRole(c, r));
	}

	/** Puts the roles into one new role group (the next free group number); returns that number. */
	public synchronized int groupRoles(Item c, DTSRole[] rs) throws DTSException {
		int g = 0;
		for (Attr a : c.roles) {
			g = Math.max(g, a.group);
		}
		g++;
		for (DTSRole r : rs) {
			Attr a;
			try {
				a = findRole(c, r);
			} catch (DTSException e) {
				a = addRole(c, r);
			}
			a.group = g;
		}
		return g;
	}

	// ------------------------------------------------------------------------------------------ helpers for handlers

	/** The list without repeats, in first-seen order. */
	static <T> List<T> distinct(List<T> l) {
		return new ArrayList<T>(new LinkedHashSet<T>(l));
	}
}
