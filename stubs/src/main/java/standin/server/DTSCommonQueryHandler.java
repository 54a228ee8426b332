// Stand-in for the terminology server (not available here): answers DTSCommonQuery calls (administrator permissions of the logged-in user).
package standin.server;

import com.eltelor.dtsserver.types.TAdminPermission;

/** The server has one user, the administrator it was started with: every admin permission is granted. */
public class DTSCommonQueryHandler extends Handler {

	public DTSCommonQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	public boolean getAdminPermission(TAdminPermission p) {
		return p != null;
	}
}
