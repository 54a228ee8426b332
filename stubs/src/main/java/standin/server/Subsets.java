// Stand-in for the terminology server (not available here): the subsets of the knowledge base (expression, members, properties).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dtsserver.types.SEConcept;
import com.eltelor.dtsserver.types.SEConceptExcludeFilter;
import com.eltelor.dtsserver.types.SEConceptFilter;
import com.eltelor.dtsserver.types.SEConceptFilterModifier;
import com.eltelor.dtsserver.types.SEExcludeFilter;
import com.eltelor.dtsserver.types.SENamespaceFilter;
import com.eltelor.dtsserver.types.TSubsetExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subsets: a name, description, authority, expression and the member concepts the last build computed from the
 * expression. Expression semantics: per namespace filter, the listed concepts, plus per concept filter the concept and its
 * descendants (ALL), its children only (ONLY_CHILD_OF) or its descendants only (ONLY_DESCENDANTS_OF), minus what the
 * exclude filter names the same way. Descendants follow the inferred hierarchy in Ontylog namespaces and the "Parent Of"
 * association types in thesaurus namespaces.
 */
final class Subsets {

	static final class Sub {
		int id;
		String name;
		String description;
		Authority authority;
		boolean writable = true;
		TSubsetExpression expression = new TSubsetExpression();
		final List<KnowledgeBase.Item> members = new ArrayList<KnowledgeBase.Item>();
		final List<DTSProperty> props = new ArrayList<DTSProperty>();
		Date built;
	}

	private final KnowledgeBase kb;
	private final Map<Integer, Sub> subs = new LinkedHashMap<Integer, Sub>();

	Subsets(KnowledgeBase kb) {
		this.kb = kb;
	}

	int count() {
		return subs.size();
	}

	Collection<Sub> all() {
		return new ArrayList<Sub>(subs.values());
	}

	Sub get(int id) {
		return subs.get(id);
	}

	Sub get(String name) {
		for (Sub s : subs.values()) {
			if (KnowledgeBase.same(s.name, name)) {
				return s;
			}
		}
		return null;
	}

	Sub require(int id) throws DTSException {
		Sub s = subs.get(id);
		if (s == null) {
			throw new DTSException("Subset id " + id + " does not exist.");
		}
		return s;
	}

	boolean ownedBy(Authority a) {
		for (Sub s : subs.values()) {
			if (s.authority != null && s.authority.getId() == a.getId()) {
				return true;
			}
		}
		return false;
	}

	/** A subset from the data file: its expression lists the members, which are built at once. */
	void load(int id, String name, Authority a, String description, List<KnowledgeBase.Item> concepts) throws DTSException {
		Sub s = add(id, name, description, a);
		Map<Integer, SENamespaceFilter> filters = new LinkedHashMap<Integer, SENamespaceFilter>();
		for (KnowledgeBase.Item i : concepts) {
			SENamespaceFilter f = filters.get(i.ns);
			if (f == null) {
				f = new SENamespaceFilter();
				f.setNamespaceId(i.ns);
				f.setNamespaceName(kb.namespace(i.ns).getName());
				filters.put(i.ns, f);
				s.expression.getNamespaceFilters().add(f);
			}
			SEConcept c = new SEConcept();
			c.setId(i.id);
			c.setName(i.name);
			c.setNamespaceId(i.ns);
			c.setNamespaceName(kb.namespace(i.ns).getName());
			f.getConcepts().add(c);
		}
		build(s);
		// Like a subset added through SubsetQuery.add (and every namespace), it has a working version.
		com.eltelor.dts.client.namespace.ContentVersion w = new com.eltelor.dts.client.namespace.ContentVersion("Working", -1, s.id,
				com.eltelor.dts.client.common.ContentType.SUBSET, null);
		w.setWorkingVersion(true);
		w.setRevisionDate(new java.util.Date());
		kb.addVersion(w);
	}

	Sub add(int id, String name, String description, Authority a) throws DTSException {
		if (name == null || name.trim().length() == 0) {
			throw new DTSException("A subset needs a name.");
		}
		if (get(name) != null) {
			throw new DTSException("Subset '" + name + "' already exists.");
		}
		if (id > 0 && subs.containsKey(id)) {
			throw new DTSException("Subset id " + id + " is in use.");
		}
		Sub s = new Sub();
		s.id = kb.id(id);
		s.name = name;
		s.description = description;
		s.authority = a == null ? null : kb.resolve(a);
		subs.put(s.id, s);
		return s;
	}

	void delete(int id) throws DTSException {
		require(id);
		subs.remove(id);
		for (int k = kb.versions.size() - 1; k >= 0; k--) {
			if (kb.versions.get(k).getContentId() == id
					&& kb.versions.get(k).getContentType() == com.eltelor.dts.client.common.ContentType.SUBSET) {
				kb.versions.remove(k);
			}
		}
	}

	void rename(Sub s, String name) throws DTSException {
		Sub o = get(name);
		if (o != null && o != s) {
			throw new DTSException("Subset '" + name + "' already exists.");
		}
		s.name = name;
	}

	/** Drops a removed item from the members. */
	void forget(KnowledgeBase.Item i) {
		for (Sub s : subs.values()) {
			s.members.remove(i);
		}
	}

	/** Recomputes the members from the expression. */
	void build(Sub s) throws DTSException {
		Set<KnowledgeBase.Item> result = new LinkedHashSet<KnowledgeBase.Item>();
		for (SENamespaceFilter f : s.expression.getNamespaceFilters()) {
			int ns = namespaceOf(f.getNamespaceId(), f.getNamespaceName());
			Set<KnowledgeBase.Item> in = new LinkedHashSet<KnowledgeBase.Item>();
			for (SEConcept c : f.getConcepts()) {
				in.add(concept(c, ns));
			}
			for (SEConceptFilter cf : f.getConceptFilters()) {
				in.addAll(expand(concept(cf.getConcept(), ns), cf.getModifier()));
			}
			SEExcludeFilter ef = f.getExcludeFilter();
			if (ef != null) {
				for (SEConcept c : ef.getConcepts()) {
					in.remove(concept(c, ns));
				}
				for (SEConceptExcludeFilter cf : ef.getConceptFilters()) {
					in.removeAll(expand(concept(cf.getConcept(), ns), cf.getModifier()));
				}
			}
			for (KnowledgeBase.Item i : in) {
				if (i.status != ItemStatus.DELETED) {
					result.add(i);
				}
			}
		}
		s.members.clear();
		s.members.addAll(result);
		s.built = new Date();
	}

	private int namespaceOf(int id, String name) throws DTSException {
		if (id > 0 && kb.namespace(id) != null) {
			return id;
		}
		Namespace n = kb.namespace(name);
		if (n == null) {
			throw new DTSException("Namespace '" + name + "' of the subset expression does not exist.");
		}
		return n.getId();
	}

	private KnowledgeBase.Item concept(SEConcept c, int ns) throws DTSException {
		if (c == null) {
			throw new DTSException("A concept filter names no concept.");
		}
		int cns = c.getNamespaceId() > 0 || c.getNamespaceName() == null ? (c.getNamespaceId() > 0 ? c.getNamespaceId() : ns)
				: namespaceOf(-1, c.getNamespaceName());
		KnowledgeBase.Item i = c.getId() > 0 ? kb.item(false, c.getId(), cns) : null;
		if (i == null) {
			i = kb.itemByName(false, c.getName(), cns);
		}
		if (i == null) {
			throw new DTSException("Concept '" + c.getName() + "' of the subset expression does not exist.");
		}
		return i;
	}

	private Set<KnowledgeBase.Item> expand(KnowledgeBase.Item i, SEConceptFilterModifier m) {
		Set<KnowledgeBase.Item> s = new LinkedHashSet<KnowledgeBase.Item>();
		if (m == SEConceptFilterModifier.ONLY_CHILD_OF) {
			s.addAll(children(i));
			return s;
		}
		List<KnowledgeBase.Item> todo = new ArrayList<KnowledgeBase.Item>(children(i));
		while (!todo.isEmpty()) {
			KnowledgeBase.Item c = todo.remove(0);
			if (c != i && s.add(c)) {
				todo.addAll(children(c));
			}
		}
		if (m == null || m == SEConceptFilterModifier.ALL) {
			s.add(i);
		}
		return s;
	}

	List<KnowledgeBase.Item> children(KnowledgeBase.Item i) {
		return kb.navChildren(i);
	}

	/** The subsets that hold the concept. */
	List<Sub> containing(KnowledgeBase.Item i) {
		List<Sub> l = new ArrayList<Sub>();
		for (Sub s : subs.values()) {
			if (s.members.contains(i)) {
				l.add(s);
			}
		}
		return l;
	}

	/** The namespaces the members come from. */
	int[] namespaces(Sub s) {
		Set<Integer> n = new LinkedHashSet<Integer>();
		for (SENamespaceFilter f : s.expression.getNamespaceFilters()) {
			try {
				n.add(namespaceOf(f.getNamespaceId(), f.getNamespaceName()));
			} catch (DTSException e) {
				// a namespace that is gone has no members
			}
		}
		for (KnowledgeBase.Item i : s.members) {
			n.add(i.ns);
		}
		int[] a = new int[n.size()];
		int k = 0;
		for (Integer x : n) {
			a[k++] = x;
		}
		return a;
	}
}
