// Stand-in for the terminology server's client library (not available here): a group of defining roles of an Ontylog concept sharing one group number.
package com.eltelor.dts.client.attribute;

import java.util.Iterator;
import java.util.Vector;

public class RoleGroup implements Iterable<DTSRole>, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int groupNum;
	private int namespaceId;
	private Vector<DTSRole> roles = new Vector<DTSRole>();

	public RoleGroup(int groupNum, int namespaceId) {
		this.groupNum = groupNum;
		this.namespaceId = namespaceId;
	}

	/** Fewest roles a group may hold. */
	public static int minimumSize() { return 2; }

	public int getGroupNum() { return groupNum; }
	public int getNumberOfRoles() { return roles.size(); }

	public void add(DTSRole role) {
		roles.add(role);
	}

	/** A new vector holding the group's roles. */
	public Vector<DTSRole> unGroup() {
		return new Vector<DTSRole>(roles);
	}

	public Iterator<DTSRole> iterator() {
		return unGroup().iterator();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RoleGroup)) return false;
		RoleGroup g = (RoleGroup) o;
		return groupNum == g.groupNum && namespaceId == g.namespaceId && roles.equals(g.roles);
	}

	@Override
	public int hashCode() { return groupNum * 31 + namespaceId; }

	@Override
	public String toString() { return "Role Group " + groupNum + " " + roles; }
}
