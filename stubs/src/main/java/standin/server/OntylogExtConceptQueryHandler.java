// Stand-in for the terminology server (not available here): answers OntylogExtConceptQuery calls (Ontylog concept edits: defining concepts and roles, kind, primitive flag).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;

public class OntylogExtConceptQueryHandler extends Handler {

	public OntylogExtConceptQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	public DTSConcept addConcept(DTSConcept c) throws DTSException {
		if (!kb.isOntylog(c.getNamespaceId())) {
			throw new DTSException("Namespace id " + c.getNamespaceId() + " is not an Ontylog namespace.");
		}
		return full(kb.addItem(c));
	}

	public boolean addDefiningConcept(OntylogConcept c, OntylogConcept parent) throws DTSException {
		return kb.addParent(ontylog(c), parent);
	}

	public boolean deleteDefiningConcept(OntylogConcept c, OntylogConcept parent) throws DTSException {
		return kb.deleteParent(ontylog(c), parent);
	}

	public boolean updateDefiningConcept(OntylogConcept c, OntylogConcept old, OntylogConcept parent) throws DTSException {
		KnowledgeBase.Item i = ontylog(c);
		if (!kb.deleteParent(i, old)) {
			throw new DTSException("'" + old.getName() + "' is not a defining concept of '" + i.name + "'.");
		}
		try {
			return kb.addParent(i, parent);
		} catch (DTSException e) {
			kb.addParent(i, old);
			throw e;
		}
	}

	public boolean addDefiningRole(OntylogConcept c, DTSRole r) throws DTSException {
		kb.addRole(ontylog(c), r);
		return true;
	}

	public boolean updateDefiningRole(OntylogConcept c, DTSRole old, DTSRole r) throws DTSException {
		return kb.updateRole(ontylog(c), old, r);
	}

	public boolean deleteDefiningRole(OntylogConcept c, DTSRole r) throws DTSException {
		return kb.deleteRole(ontylog(c), r);
	}

	/** Puts the roles (added when missing) into a new role group; returns its number. */
	public int createRoleGroup(OntylogConcept c, DTSRole[] roles) throws DTSException {
		return kb.groupRoles(ontylog(c), roles);
	}

	/** Moves the roles of the group back to group 0. */
	public boolean ungroupRoleGroup(OntylogConcept c, int group) throws DTSException {
		KnowledgeBase.Item i = ontylog(c);
		boolean any = false;
		for (KnowledgeBase.Attr a : i.roles) {
			if (a.group == group) {
				a.group = 0;
				any = true;
			}
		}
		return any;
	}

	public boolean updateKind(OntylogConcept c, Kind k) throws DTSException {
		ontylog(c).kind = k == null ? null : kb.resolve(k);
		return true;
	}

	public boolean updatePrimitive(OntylogConcept c, boolean primitive) throws DTSException {
		ontylog(c).primitive = primitive;
		return true;
	}
}
