// Stand-in for the terminology server's client library (not available here): the client-side listener lists of one DTSQuery.
package standin.client;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.ConceptListener;
import com.eltelor.dts.client.events.KBTypeEvent;
import com.eltelor.dts.client.events.KBTypeListener;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.NamespaceListener;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.events.SubsetListener;
import com.eltelor.dts.client.events.TermEvent;
import com.eltelor.dts.client.events.TermListener;

/**
 * One list per listener kind, shared by all query objects of one DTSQuery. A listener is kept once
 * per kind however many query objects it was added through. Events are delivered on the calling
 * thread. Each event object is delivered once: a listener that fires the event it received again
 * (TQL relays events that way) does not make it go round a second time.
 */
public class ListenerLists {

	private static final int RECENT = 256;

	private final CopyOnWriteArrayList<ConceptListener> concept = new CopyOnWriteArrayList<ConceptListener>();
	private final CopyOnWriteArrayList<TermListener> term = new CopyOnWriteArrayList<TermListener>();
	private final CopyOnWriteArrayList<NamespaceListener> namespace = new CopyOnWriteArrayList<NamespaceListener>();
	private final CopyOnWriteArrayList<KBTypeListener> kbType = new CopyOnWriteArrayList<KBTypeListener>();
	private final CopyOnWriteArrayList<SubsetListener> subset = new CopyOnWriteArrayList<SubsetListener>();
	private final ArrayDeque<Object> delivered = new ArrayDeque<Object>();

	/** True the first time an event object is seen; remembers the last RECENT events by identity. */
	private synchronized boolean firstDelivery(Object event) {
		if (event == null) {
			return false;
		}
		for (Iterator<Object> it = delivered.iterator(); it.hasNext();) {
			if (it.next() == event) {
				return false;
			}
		}
		if (delivered.size() >= RECENT) {
			delivered.removeFirst();
		}
		delivered.addLast(event);
		return true;
	}

	public void addConceptListener(ConceptListener l) {
		if (l != null) concept.addIfAbsent(l);
	}

	public void removeConceptListener(ConceptListener l) {
		concept.remove(l);
	}

	public void fireConcept(ConceptEvent e) {
		if (!firstDelivery(e)) return;
		for (ConceptListener l : concept) {
			l.conceptActionOccurred(e);
		}
	}

	public void addTermListener(TermListener l) {
		if (l != null) term.addIfAbsent(l);
	}

	public void fireTerm(TermEvent e) {
		if (!firstDelivery(e)) return;
		for (TermListener l : term) {
			l.termActionOccurred(e);
		}
	}

	public void addNamespaceListener(NamespaceListener l) {
		if (l != null) namespace.addIfAbsent(l);
	}

	public void removeNamespaceListener(NamespaceListener l) {
		namespace.remove(l);
	}

	public void fireNamespace(NamespaceEvent e) {
		if (!firstDelivery(e)) return;
		for (NamespaceListener l : namespace) {
			l.namespaceActionOccurred(e);
		}
	}

	public void addKBTypeListener(KBTypeListener l) {
		if (l != null) kbType.addIfAbsent(l);
	}

	public void fireKBType(KBTypeEvent e) {
		if (!firstDelivery(e)) return;
		for (KBTypeListener l : kbType) {
			l.kbtypeActionOccurred(e);
		}
	}

	public void addSubsetListener(SubsetListener l) {
		if (l != null) subset.addIfAbsent(l);
	}

	public void removeSubsetListener(SubsetListener l) {
		subset.remove(l);
	}

	public void fireSubset(SubsetEvent e) {
		if (!firstDelivery(e)) return;
		for (SubsetListener l : subset) {
			l.subsetActionOccurred(e);
		}
	}
}
