// Stand-in for the terminology server (not available here): answers OntylogConceptQuery calls (kinds and role types).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;

public class OntylogConceptQueryHandler extends Handler {

	public OntylogConceptQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	public Kind addKind(Kind k) throws DTSException {
		return kb.addType(k);
	}

	public Kind findKindByName(String name, int ns) {
		return kb.type(Kind.class, name, ns);
	}

	public Kind[] getKinds(int ns) {
		return kb.types(Kind.class, ns).toArray(new Kind[0]);
	}

	public DTSRoleType findRoleTypeByName(String name, int ns) {
		return kb.type(DTSRoleType.class, name, ns);
	}

	public DTSRoleType[] getRoleTypes(int ns) {
		return kb.types(DTSRoleType.class, ns).toArray(new DTSRoleType[0]);
	}

	public DTSRoleType[] getAllRoleTypes() {
		return kb.types(DTSRoleType.class, -1).toArray(new DTSRoleType[0]);
	}
}
