// Stand-in for the terminology server's client library (not available here): a role of an Ontylog concept (role type, value concept, modifier, role group number; 0 = ungrouped).
package com.eltelor.dts.client.attribute;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.OntylogConcept;

public class DTSRole extends DTSAttribute {
	private static final long serialVersionUID = 1L;

	private DTSRoleType roleType;
	private OntylogConcept valueConcept;
	private RoleModifier roleModifier;
	private int groupNum;

	public DTSRole(DTSRoleType roleType, OntylogConcept valueConcept, RoleModifier roleModifier, int groupNum) {
		this.roleType = roleType;
		this.valueConcept = valueConcept;
		this.roleModifier = roleModifier == null ? RoleModifier.SOME : roleModifier;
		this.groupNum = groupNum;
	}

	public DTSRoleType getRoleType() { return roleType; }
	public OntylogConcept getValueConcept() { return valueConcept; }
	public RoleModifier getRoleModifier() { return roleModifier; }
	public int getGroupNum() { return groupNum; }
	public void setGroupNum(int groupNum) { this.groupNum = groupNum; }

	@Override
	public DTSObject getAttributeType() { return roleType; }

	/** The value concept's name. */
	@Override
	public String getValue() { return valueConcept == null ? null : valueConcept.getName(); }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DTSRole)) return false;
		DTSRole r = (DTSRole) o;
		return same(roleType, r.roleType) && same(valueConcept, r.valueConcept)
				&& roleModifier == r.roleModifier && groupNum == r.groupNum;
	}

	@Override
	public int hashCode() {
		return ((roleType == null ? 0 : roleType.hashCode()) * 31 + (valueConcept == null ? 0 : valueConcept.hashCode())) * 31 + groupNum;
	}
}
