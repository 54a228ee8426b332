// Stand-in for the terminology server's client library (not available here): base of every query class, sends each call to the stand-in server.
package standin.client;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.KBTypeEvent;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.events.TermEvent;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.term.Term;

/**
 * Base of the stand-in query classes. A call sends the query name (the simple class name), the
 * method name and the arguments through the owning DTSQuery's current connection; the server's
 * answer comes back as a copy, a DTSException from the server is rethrown here.
 * The event helpers fire to the owning DTSQuery's listener lists after a change was accepted.
 */
public abstract class RemoteQuery {

	private final DTSQuery owner;

	protected RemoteQuery(DTSQuery owner) {
		this.owner = owner;
	}

	/** Listener lists of the owning DTSQuery. */
	protected ListenerLists listeners() {
		return owner.getListenerLists();
	}

	/** Sends (query name, method, args) to the server; a missing connection is a DTSException. */
	protected Object call(String method, Object... args) throws DTSException {
		ServerConnection conn = owner.getConnection();
		if (conn == null) {
			throw new DTSException("Not connected to a terminology server (" + getClass().getSimpleName() + "." + method + ")");
		}
		return conn.call(getClass().getSimpleName(), method, args == null ? new Object[0] : args);
	}

	/**
	 * call() for the methods whose callers expect no checked exception (permission checks,
	 * validator lookups): a server error or a missing connection becomes an IllegalStateException.
	 */
	protected Object callUnchecked(String method, Object... args) {
		try {
			return call(method, args);
		} catch (DTSException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Fires a concept event (1000 added, 1001 deleted, 1002 updated); nothing without a concept. */
	protected void conceptEvent(int type, DTSConcept concept) {
		if (concept != null) {
			listeners().fireConcept(new ConceptEvent(this, type, concept));
		}
	}

	/** Fires a concept-updated event carrying the concept before and after the change. */
	protected void conceptUpdated(DTSConcept oldConcept, DTSConcept newConcept) {
		if (newConcept != null) {
			listeners().fireConcept(new ConceptEvent(this, ConceptEvent.CONCEPT_UPDATED, oldConcept, newConcept));
		}
	}

	protected void termEvent(int type, Term term) {
		if (term != null) {
			listeners().fireTerm(new TermEvent(this, type, term));
		}
	}

	/** Namespace event: (null, new) added, (old, null) deleted, (old, new) updated. */
	protected void namespaceEvent(Namespace oldNamespace, Namespace newNamespace) {
		listeners().fireNamespace(new NamespaceEvent(this, oldNamespace, newNamespace));
	}

	/** Authority (KB type) event: (null, new) added, (old, null) deleted, (old, new) updated. */
	protected void authorityEvent(Authority oldAuthority, Authority newAuthority) {
		listeners().fireKBType(new KBTypeEvent(this, oldAuthority, newAuthority));
	}

	/** Subset event: action 1 add, 2 modify, 3 delete. */
	protected void subsetEvent(int action, int subsetId) {
		listeners().fireSubset(new SubsetEvent(this, action, subsetId));
	}
}
