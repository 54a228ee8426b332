// Stand-in for the terminology server (not available here): answers TermQuery calls (term edits and lookups).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;

public class TermQueryHandler extends Handler {

	public TermQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	public Term addTerm(Term t) throws DTSException {
		return fullTerm(kb.addItem(t));
	}

	public Term updateTerm(Term old, Term t) throws DTSException {
		return fullTerm(kb.updateItem(old, t));
	}

	/** A term still used by a synonym is refused; otherwise it is removed. */
	public void deleteTerm(Term t) throws DTSException {
		KnowledgeBase.Item i = writable(t);
		for (KnowledgeBase.Item c : kb.items.values()) {
			for (KnowledgeBase.Attr a : c.syns) {
				if (a.target == i) {
					throw new DTSException("Term '" + i.name + "' is a synonym of '" + c.name + "'.");
				}
			}
		}
		kb.deleteItem(t, true);
	}

	public Term addProperty(Term t, DTSProperty p) throws DTSException {
		KnowledgeBase.Item i = writable(t);
		kb.addProperty(i, p);
		return fullTerm(i);
	}

	public Term updateProperty(Term t, DTSProperty old, DTSProperty p) throws DTSException {
		KnowledgeBase.Item i = writable(t);
		kb.updateProperty(i, old, p);
		return fullTerm(i);
	}

	public Term deleteProperty(Term t, DTSProperty p) throws DTSException {
		KnowledgeBase.Item i = writable(t);
		kb.deleteProperty(i, p);
		return fullTerm(i);
	}

	public DTSPropertyType addPropertyType(DTSPropertyType t) throws DTSException {
		return kb.addType(t);
	}

	public Term findTermById(int id, int ns, TermAttributeSetDescriptor d) {
		return termById(id, ns, d);
	}

	public Term findTermByCode(String code, int ns, TermAttributeSetDescriptor d) {
		return termByCode(code, ns, d);
	}

	public Term[] findTermsByName(String name, int ns, TermAttributeSetDescriptor d) {
		return kb.termCopies(kb.itemsByName(true, name, ns), d, null).toArray(new Term[0]);
	}

	public DTSPropertyType[] getTermPropertyTypes(int ns) {
		return kb.propertyTypes(ns, ModifiesItemType.TERM).toArray(new DTSPropertyType[0]);
	}

	public DTSPropertyType[] getAllTermPropertyTypes() {
		return kb.propertyTypes(-1, ModifiesItemType.TERM).toArray(new DTSPropertyType[0]);
	}
}
