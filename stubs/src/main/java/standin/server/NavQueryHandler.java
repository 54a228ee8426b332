// Stand-in for the terminology server (not available here): answers NavQuery calls (hierarchy navigation, also within subsets).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptChild;
import com.eltelor.dts.client.concept.ConceptParent;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.NavChildContext;
import com.eltelor.dts.client.concept.NavParentContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Navigation follows the inferred hierarchy in Ontylog namespaces and the "Parent Of" associations in thesauri. Without
 * an extension namespace, children and parents stay in the concept's namespace and the ones it extends; with one, that
 * namespace's concepts join. Subset navigation skips non-members: the nearest member descendants (ancestors) stand in.
 */
public class NavQueryHandler extends Handler {

	public NavQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	public DTSConcept findConceptByName(String name, int ns, ConceptAttributeSetDescriptor d) {
		return conceptByName(name, ns, d);
	}

	public DTSPropertyType findPropertyTypeByName(String name, int ns) {
		return kb.type(DTSPropertyType.class, name, ns);
	}

	public DTSRoleType findRoleTypeByName(String name, int ns) {
		return kb.type(DTSRoleType.class, name, ns);
	}

	public DTSPropertyType[] getConceptPropertyTypes(int ns) {
		return kb.propertyTypes(ns, ModifiesItemType.CONCEPT).toArray(new DTSPropertyType[0]);
	}

	public DTSRoleType[] getRoleTypes(int ns) {
		return kb.types(DTSRoleType.class, ns).toArray(new DTSRoleType[0]);
	}

	public DTSRoleType addRoleType(DTSRoleType t) throws DTSException {
		return kb.addType(t);
	}

	public DTSConcept addProperty(DTSConcept c, DTSProperty p) throws DTSException {
		KnowledgeBase.Item i = writable(c);
		kb.addProperty(i, p);
		return full(i);
	}

	public boolean addSynonym(Synonym s) throws DTSException {
		kb.addSynonym(writable(s.getConcept()), s);
		return true;
	}

	// ---- namespace navigation

	public ConceptChild[] getConceptChildRoots(ConceptAttributeSetDescriptor d, int ns) {
		return children(kb.navRoots(ns), d, null);
	}

	public NavChildContext getNavChildContext(OntylogConcept c, ConceptAttributeSetDescriptor d) throws DTSException {
		return getNavChildContext(c, d, (Namespace) null);
	}

	public NavChildContext getNavChildContext(DTSConcept c, ConceptAttributeSetDescriptor d, Namespace extension) throws DTSException {
		KnowledgeBase.Item i = kb.require(c);
		List<KnowledgeBase.Item> l = new ArrayList<KnowledgeBase.Item>();
		for (KnowledgeBase.Item x : kb.navChildren(i)) {
			if (inScope(x, i, extension)) {
				l.add(x);
			}
		}
		return new NavChildContext(kb.copy(i, d), children(l, d, extension));
	}

	public NavParentContext getNavParentContext(OntylogConcept c, ConceptAttributeSetDescriptor d) throws DTSException {
		return getNavParentContext(c, d, (Namespace) null);
	}

	public NavParentContext getNavParentContext(DTSConcept c, ConceptAttributeSetDescriptor d, Namespace extension) throws DTSException {
		KnowledgeBase.Item i = kb.require(c);
		List<ConceptParent> l = new ArrayList<ConceptParent>();
		for (KnowledgeBase.Item p : kb.navParents(i)) {
			l.add(new ConceptParent(kb.copy(p, d), !kb.navParents(p).isEmpty()));
		}
		return new NavParentContext(kb.copy(i, d), l.toArray(new ConceptParent[l.size()]));
	}

	/** Thesaurus navigation along an association type (source = parent); a null type: the namespace's own hierarchy. */
	public NavChildContext getNavChildContext(DTSConcept c, ConceptAttributeSetDescriptor d, AssociationType axis) throws DTSException {
		if (axis == null) {
			return getNavChildContext(c, d, (Namespace) null);
		}
		AssociationType t = kb.resolve(axis);
		KnowledgeBase.Item i = kb.require(c);
		List<ConceptChild> l = new ArrayList<ConceptChild>();
		for (KnowledgeBase.Item x : kb.assocTargets(i, t)) {
			l.add(new ConceptChild(kb.copy(x, d), !kb.assocTargets(x, t).isEmpty()));
		}
		return new NavChildContext(kb.copy(i, d), l.toArray(new ConceptChild[l.size()]));
	}

	public NavParentContext getNavParentContext(DTSConcept c, ConceptAttributeSetDescriptor d, AssociationType axis) throws DTSException {
		if (axis == null) {
			return getNavParentContext(c, d, (Namespace) null);
		}
		AssociationType t = kb.resolve(axis);
		KnowledgeBase.Item i = kb.require(c);
		List<ConceptParent> l = new ArrayList<ConceptParent>();
		for (KnowledgeBase.Item p : kb.assocSources(i, t)) {
			l.add(new ConceptParent(kb.copy(p, d), !kb.assocSources(p, t).isEmpty()));
		}
		return new NavParentContext(kb.copy(i, d), l.toArray(new ConceptParent[l.size()]));
	}

	private boolean inScope(KnowledgeBase.Item x, KnowledgeBase.Item focus, Namespace extension) {
		return kb.visible(focus.ns).contains(x.ns) || (extension != null && x.ns == extension.getId());
	}

	private ConceptChild[] children(List<KnowledgeBase.Item> l, ConceptAttributeSetDescriptor d, Namespace extension) {
		List<ConceptChild> r = new ArrayList<ConceptChild>();
		for (KnowledgeBase.Item x : l) {
			boolean has = false;
			for (KnowledgeBase.Item g : kb.navChildren(x)) {
				has |= inScope(g, x, extension);
			}
			r.add(new ConceptChild(kb.copy(x, d), has));
		}
		return r.toArray(new ConceptChild[r.size()]);
	}

	// ---- subset navigation

	private Set<KnowledgeBase.Item> memberChildren(KnowledgeBase.Item i, List<KnowledgeBase.Item> members) {
		Set<KnowledgeBase.Item> r = new LinkedHashSet<KnowledgeBase.Item>();
		List<KnowledgeBase.Item> todo = new ArrayList<KnowledgeBase.Item>(kb.navChildren(i));
		Set<KnowledgeBase.Item> seen = new LinkedHashSet<KnowledgeBase.Item>();
		while (!todo.isEmpty()) {
			KnowledgeBase.Item c = todo.remove(0);
			if (!seen.add(c)) {
				continue;
			}
			if (members.contains(c)) {
				r.add(c);
			} else {
				todo.addAll(kb.navChildren(c));
			}
		}
		return r;
	}

	private Set<KnowledgeBase.Item> memberParents(KnowledgeBase.Item i, List<KnowledgeBase.Item> members) {
		Set<KnowledgeBase.Item> r = new LinkedHashSet<KnowledgeBase.Item>();
		List<KnowledgeBase.Item> todo = new ArrayList<KnowledgeBase.Item>(kb.navParents(i));
		Set<KnowledgeBase.Item> seen = new LinkedHashSet<KnowledgeBase.Item>();
		while (!todo.isEmpty()) {
			KnowledgeBase.Item p = todo.remove(0);
			if (!seen.add(p)) {
				continue;
			}
			if (members.contains(p)) {
				r.add(p);
			} else {
				todo.addAll(kb.navParents(p));
			}
		}
		return r;
	}

	private ConceptChild[] memberChildren(Set<KnowledgeBase.Item> l, List<KnowledgeBase.Item> members, ConceptAttributeSetDescriptor d) {
		List<ConceptChild> r = new ArrayList<ConceptChild>();
		for (KnowledgeBase.Item x : l) {
			r.add(new ConceptChild(kb.copy(x, d), !memberChildren(x, members).isEmpty()));
		}
		return r.toArray(new ConceptChild[r.size()]);
	}

	public NavChildContext getSubsetNavChildContext(OntylogConcept c, int subsetId, Namespace base, ConceptAttributeSetDescriptor d)
			throws DTSException {
		return getSubsetNavChildContext((DTSConcept) c, subsetId, base, d);
	}

	public NavChildContext getSubsetNavChildContext(DTSConcept c, int subsetId, Namespace base, ConceptAttributeSetDescriptor d)
			throws DTSException {
		KnowledgeBase.Item i = kb.require(c);
		List<KnowledgeBase.Item> members = kb.subsets.require(subsetId).members;
		return new NavChildContext(kb.copy(i, d), memberChildren(memberChildren(i, members), members, d));
	}

	public NavParentContext getSubsetNavParentContext(OntylogConcept c, int subsetId, Namespace base, ConceptAttributeSetDescriptor d)
			throws DTSException {
		return getSubsetNavParentContext((DTSConcept) c, subsetId, base, d);
	}

	public NavParentContext getSubsetNavParentContext(DTSConcept c, int subsetId, Namespace base, ConceptAttributeSetDescriptor d)
			throws DTSException {
		KnowledgeBase.Item i = kb.require(c);
		List<KnowledgeBase.Item> members = kb.subsets.require(subsetId).members;
		List<ConceptParent> l = new ArrayList<ConceptParent>();
		for (KnowledgeBase.Item p : memberParents(i, members)) {
			l.add(new ConceptParent(kb.copy(p, d), !memberParents(p, members).isEmpty()));
		}
		return new NavParentContext(kb.copy(i, d), l.toArray(new ConceptParent[l.size()]));
	}
}
