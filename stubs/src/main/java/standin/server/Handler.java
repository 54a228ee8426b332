// Stand-in for the terminology server (not available here): base of the query handlers, with the searches they share.
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base of the handlers {@code standin.server.<QueryName>Handler}: the server creates one per query name with the
 * knowledge base and calls its public methods by name. Protected helpers here carry what several queries share.
 */
public abstract class Handler {
	protected final KnowledgeBase kb;

	protected Handler(KnowledgeBase kb) {
		this.kb = kb;
	}

	/** A test on one item, for the searches. */
	protected interface Test {
		boolean ok(KnowledgeBase.Item i) throws DTSException;
	}

	// ------------------------------------------------------------------------------------------ concept searches

	/** Concepts of the options' namespace (or subset, or all namespaces when <= 0) with the options' status that pass the test. */
	protected DTSConcept[] searchConcepts(DTSSearchOptions o, Test t) throws DTSException {
		if (o == null) {
			o = new DTSSearchOptions();
		}
		List<KnowledgeBase.Item> pool;
		if (o.isSubsetSearch()) {
			Subsets.Sub s = kb.subsets.require(o.getContentId());
			pool = new ArrayList<KnowledgeBase.Item>();
			for (KnowledgeBase.Item i : s.members) {
				if (KnowledgeBase.statusOk(i, o.getStatus())) {
					pool.add(i);
				}
			}
		} else {
			pool = kb.items(false, o.getContentId(), o.getStatus());
		}
		List<KnowledgeBase.Item> l = filter(pool, t, o.getFirstResult(), o.getLimit());
		List<DTSConcept> r = kb.copies(l, o.getAttributeSetDescriptor(), o.getSnapshotDate());
		return r.toArray(new DTSConcept[r.size()]);
	}

	protected Term[] searchTerms(TermSearchOptions o, Test t) throws DTSException {
		if (o == null) {
			o = new TermSearchOptions();
		}
		List<KnowledgeBase.Item> l = filter(kb.items(true, o.getNamespaceId(), o.getStatus()), t, o.getFirstResult(), o.getLimit());
		List<Term> r = kb.termCopies(l, o.getAttributeSetDescriptor(), o.getSnapshotDate());
		return r.toArray(new Term[r.size()]);
	}

	private static List<KnowledgeBase.Item> filter(List<KnowledgeBase.Item> pool, Test t, int first, int limit) throws DTSException {
		List<KnowledgeBase.Item> l = new ArrayList<KnowledgeBase.Item>();
		int skip = Math.max(0, first);
		for (KnowledgeBase.Item i : pool) {
			if (t == null || t.ok(i)) {
				if (skip > 0) {
					skip--;
					continue;
				}
				if (limit > 0 && l.size() >= limit) {
					break;
				}
				l.add(i);
			}
		}
		return l;
	}

	protected static Test nameTest(String pattern) {
		final Pattern p = KnowledgeBase.pattern(pattern);
		return new Test() {
			public boolean ok(KnowledgeBase.Item i) {
				return KnowledgeBase.matches(p, i.name);
			}
		};
	}

	/** Items with a property of the type (null: any) whose value matches. */
	protected Test propertyTest(DTSPropertyType type, String pattern) throws DTSException {
		final DTSObject t = type == null ? null : kb.resolve(type);
		final Pattern p = KnowledgeBase.pattern(pattern);
		return new Test() {
			public boolean ok(KnowledgeBase.Item i) {
				for (KnowledgeBase.Attr a : i.props) {
					if ((t == null || a.type == t) && KnowledgeBase.matches(p, a.value)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	/** Items with a property of the type (null: any) carrying a qualifier of the type whose value matches. */
	protected Test propertyQualifierTest(DTSPropertyType type, QualifierType qtype, String pattern) throws DTSException {
		final DTSObject t = type == null ? null : kb.resolve(type);
		final DTSObject q = qtype == null ? null : kb.resolve(qtype);
		final Pattern p = KnowledgeBase.pattern(pattern);
		return new Test() {
			public boolean ok(KnowledgeBase.Item i) {
				for (KnowledgeBase.Attr a : i.props) {
					if (t == null || a.type == t) {
						for (DTSQualifier x : a.quals) {
							if ((q == null || x.getQualifierType() == q) && KnowledgeBase.matches(p, x.getValue())) {
								return true;
							}
						}
					}
				}
				return false;
			}
		};
	}

	/** Items with an association of the type (null: any) whose target's name matches; inverse: whose source's name matches. */
	protected Test associationTest(AssociationType type, String pattern, final boolean inverse) throws DTSException {
		final DTSObject t = type == null ? null : kb.resolve(type);
		final Pattern p = KnowledgeBase.pattern(pattern);
		if (!inverse) {
			return new Test() {
				public boolean ok(KnowledgeBase.Item i) {
					for (KnowledgeBase.Attr a : i.assocs) {
						if ((t == null || a.type == t) && a.target.status != ItemStatus.DELETED && KnowledgeBase.matches(p, a.target.name)) {
							return true;
						}
					}
					return false;
				}
			};
		}
		final List<KnowledgeBase.Item> targets = new ArrayList<KnowledgeBase.Item>();
		for (KnowledgeBase.Item s : kb.items.values()) {
			if (s.status != ItemStatus.DELETED && KnowledgeBase.matches(p, s.name)) {
				for (KnowledgeBase.Attr a : s.assocs) {
					if (t == null || a.type == t) {
						targets.add(a.target);
					}
				}
			}
		}
		return new Test() {
			public boolean ok(KnowledgeBase.Item i) {
				return targets.contains(i);
			}
		};
	}

	/** Concepts with a synonym of the type (null: any) whose term name matches. */
	protected Test synonymTest(AssociationType type, String pattern) throws DTSException {
		final DTSObject t = type == null ? null : kb.resolve(type);
		final Pattern p = KnowledgeBase.pattern(pattern);
		return new Test() {
			public boolean ok(KnowledgeBase.Item i) {
				for (KnowledgeBase.Attr a : i.syns) {
					if ((t == null || a.type == t) && KnowledgeBase.matches(p, a.target.name)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	/** Terms used by a synonym of the type (null: any) of a concept whose name matches. */
	protected Test inverseSynonymTest(AssociationType type, String pattern) throws DTSException {
		final DTSObject t = type == null ? null : kb.resolve(type);
		final Pattern p = KnowledgeBase.pattern(pattern);
		final List<KnowledgeBase.Item> terms = new ArrayList<KnowledgeBase.Item>();
		for (KnowledgeBase.Item c : kb.items.values()) {
			if (!c.term && c.status != ItemStatus.DELETED && KnowledgeBase.matches(p, c.name)) {
				for (KnowledgeBase.Attr a : c.syns) {
					if (t == null || a.type == t) {
						terms.add(a.target);
					}
				}
			}
		}
		return new Test() {
			public boolean ok(KnowledgeBase.Item i) {
				return terms.contains(i);
			}
		};
	}

	/** Concepts with a role (own or inherited) of the type (null: any) whose value name matches; inverse: values of such roles of matching concepts. */
	protected Test roleTest(com.eltelor.dts.client.attribute.DTSRoleType type, String pattern, boolean inverse) throws DTSException {
		final DTSObject t = type == null ? null : kb.resolve(type);
		final Pattern p = KnowledgeBase.pattern(pattern);
		if (!inverse) {
			return new Test() {
				public boolean ok(KnowledgeBase.Item i) {
					for (KnowledgeBase.Attr a : kb.allRoles(i)) {
						if ((t == null || a.type == t) && KnowledgeBase.matches(p, a.target.name)) {
							return true;
						}
					}
					return false;
				}
			};
		}
		final List<KnowledgeBase.Item> values = new ArrayList<KnowledgeBase.Item>();
		for (KnowledgeBase.Item s : kb.items.values()) {
			if (!s.term && s.status != ItemStatus.DELETED && KnowledgeBase.matches(p, s.name)) {
				for (KnowledgeBase.Attr a : kb.allRoles(s)) {
					if (t == null || a.type == t) {
						values.add(a.target);
					}
				}
			}
		}
		return new Test() {
			public boolean ok(KnowledgeBase.Item i) {
				return values.contains(i);
			}
		};
	}

	// ------------------------------------------------------------------------------------------ single lookups

	protected DTSConcept conceptById(int id, int ns, ConceptAttributeSetDescriptor d) {
		return kb.copy(kb.item(false, id, ns), d);
	}

	protected DTSConcept conceptByCode(String code, int ns, ConceptAttributeSetDescriptor d) {
		return kb.copy(kb.itemByCode(false, code, ns), d);
	}

	protected DTSConcept conceptByName(String name, int ns, ConceptAttributeSetDescriptor d) {
		return kb.copy(kb.itemByName(false, name, ns), d);
	}

	protected Term termById(int id, int ns, TermAttributeSetDescriptor d) {
		return kb.copy(kb.item(true, id, ns), d);
	}

	protected Term termByCode(String code, int ns, TermAttributeSetDescriptor d) {
		return kb.copy(kb.itemByCode(true, code, ns), d);
	}

	/** The stored concept after a change, with all attributes. */
	protected DTSConcept full(KnowledgeBase.Item i) {
		return kb.copy(i, ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
	}

	protected Term fullTerm(KnowledgeBase.Item i) {
		return kb.copy(i, TermAttributeSetDescriptor.ALL_ATTRIBUTES);
	}

	/** The item a client concept names, checked writable. */
	protected KnowledgeBase.Item writable(DTSObject o) throws DTSException {
		KnowledgeBase.Item i = kb.require(o);
		kb.checkWritable(i.ns);
		return i;
	}

	protected KnowledgeBase.Item ontylog(OntylogConcept o) throws DTSException {
		KnowledgeBase.Item i = writable(o);
		if (!kb.isOntylog(i.ns)) {
			throw new DTSException("'" + i.name + "' is not an Ontylog concept.");
		}
		return i;
	}

	// ------------------------------------------------------------------------------------------ small utilities

	/** Properties of a propertied item (namespace, version, authority, subset) whose type and value match. */
	protected boolean hasProperty(DTSProperty[] props, DTSObject type, String pattern) {
		Pattern p = KnowledgeBase.pattern(pattern);
		for (DTSProperty x : props) {
			if ((type == null || same(x.getPropertyType(), type)) && KnowledgeBase.matches(p, x.getValue())) {
				return true;
			}
		}
		return false;
	}

	protected static boolean same(DTSObject a, DTSObject b) {
		return a == b || (a != null && b != null && (a.getId() > 0 && a.getId() == b.getId() && a.getContentId() == b.getContentId()
				|| a.getId() <= 0 && KnowledgeBase.same(a.getName(), b.getName()) && a.getContentId() == b.getContentId()));
	}
}
