// Stand-in for the terminology server's client library (not available here): a concept of an Ontylog (description logic) namespace: kind, primitive flag, defining concepts and roles.
package com.eltelor.dts.client.concept;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.RoleGroup;

public class OntylogConcept extends DTSConcept {
	private static final long serialVersionUID = 1L;

	private Kind kind;
	private boolean primitive = true;
	private List<OntylogConcept> definingConcepts = new ArrayList<OntylogConcept>();
	private List<DTSRole> definingRoles = new ArrayList<DTSRole>();
	private List<DTSRole> roles = new ArrayList<DTSRole>();
	private List<DTSRole> inverseRoles = new ArrayList<DTSRole>();
	private List<OntylogConcept> subconcepts = new ArrayList<OntylogConcept>();
	private List<OntylogConcept> superconcepts = new ArrayList<OntylogConcept>();

	public OntylogConcept(String name, int id, String code, int namespaceId) {
		super(name, id, code, namespaceId);
	}

	/** A copy of source's fields and attribute lists (Ontylog ones too when source is an OntylogConcept). */
	protected OntylogConcept(DTSConcept source) {
		super(source);
		if (source instanceof OntylogConcept) {
			OntylogConcept o = (OntylogConcept) source;
			kind = o.kind;
			primitive = o.primitive;
			definingConcepts.addAll(o.definingConcepts);
			definingRoles.addAll(o.definingRoles);
			roles.addAll(o.roles);
			inverseRoles.addAll(o.inverseRoles);
			subconcepts.addAll(o.subconcepts);
			superconcepts.addAll(o.superconcepts);
		}
	}

	public Kind getFetchedKind() { return kind; }
	public void setFetchedKind(Kind kind) { this.kind = kind; }
	/** True for a primitive concept, false for a fully defined one. */
	public boolean getFetchedPrimitive() { return primitive; }
	public void setFetchedPrimitive(boolean primitive) { this.primitive = primitive; }

	public OntylogConcept[] getFetchedDefiningConcepts() { return definingConcepts.toArray(new OntylogConcept[definingConcepts.size()]); }
	public void addDefiningConcept(OntylogConcept c) { definingConcepts.add(c); }
	public boolean containsDefiningConcept(OntylogConcept c) { return definingConcepts.contains(c); }

	public DTSRole[] getFetchedDefiningRoles() { return definingRoles.toArray(new DTSRole[definingRoles.size()]); }
	public void addDefiningRole(DTSRole r) { definingRoles.add(r); }
	public boolean containsDefiningRole(DTSRole r) { return definingRoles.contains(r); }

	/** The defining roles with a group number above 0, one group per number, in number order. */
	public RoleGroup[] getDefiningRoleGroups() {
		TreeMap<Integer, RoleGroup> groups = new TreeMap<Integer, RoleGroup>();
		for (DTSRole r : definingRoles) {
			if (r.getGroupNum() <= 0)
				continue;
			RoleGroup g = groups.get(r.getGroupNum());
			if (g == null)
				groups.put(r.getGroupNum(), g = new RoleGroup(r.getGroupNum(), getNamespaceId()));
			g.add(r);
		}
		return groups.values().toArray(new RoleGroup[groups.size()]);
	}

	/** All roles (defining and inherited). */
	public DTSRole[] getFetchedRoles() { return roles.toArray(new DTSRole[roles.size()]); }
	public void addRole(DTSRole r) { roles.add(r); }

	/** Roles of other concepts whose value is this concept. */
	public DTSRole[] getFetchedInverseRoles() { return inverseRoles.toArray(new DTSRole[inverseRoles.size()]); }
	public void addInverseRole(DTSRole r) { inverseRoles.add(r); }

	public OntylogConcept[] getFetchedSubconcepts() { return subconcepts.toArray(new OntylogConcept[subconcepts.size()]); }
	public void setFetchedSubconcepts(OntylogConcept[] a) { subconcepts = toList(a); }
	public OntylogConcept[] getFetchedSuperconcepts() { return superconcepts.toArray(new OntylogConcept[superconcepts.size()]); }
	public void setFetchedSuperconcepts(OntylogConcept[] a) { superconcepts = toList(a); }
}
