// Stand-in for the terminology server (not available here): answers ThesaurusConceptQuery calls (concept, property and synonym edits).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;

public class ThesaurusConceptQueryHandler extends Handler {

	public ThesaurusConceptQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	public DTSConcept findConceptById(int id, int ns, ConceptAttributeSetDescriptor d) {
		return conceptById(id, ns, d);
	}

	public DTSConcept findConceptByCode(String code, int ns, ConceptAttributeSetDescriptor d) {
		return conceptByCode(code, ns, d);
	}

	public DTSConcept findConceptByName(String name, int ns, ConceptAttributeSetDescriptor d) {
		return conceptByName(name, ns, d);
	}

	public DTSConcept addConcept(DTSConcept c) throws DTSException {
		return full(kb.addItem(c));
	}

	public DTSConcept updateConcept(DTSConcept old, DTSConcept c) throws DTSException {
		return full(kb.updateItem(old, c));
	}

	public DTSConcept updateConcept(DTSConcept old, DTSConcept c, ConceptAttributeSetDescriptor d) throws DTSException {
		return kb.copy(kb.updateItem(old, c), d);
	}

	/** Not permanent: the status becomes DELETED. */
	public boolean deleteConcept(DTSConcept c) throws DTSException {
		return kb.deleteItem(c, false);
	}

	public DTSConcept addProperty(DTSConcept c, DTSProperty p) throws DTSException {
		KnowledgeBase.Item i = writable(c);
		kb.addProperty(i, p);
		return full(i);
	}

	public DTSConcept updateProperty(DTSConcept c, DTSProperty old, DTSProperty p) throws DTSException {
		KnowledgeBase.Item i = writable(c);
		kb.updateProperty(i, old, p);
		return full(i);
	}

	public DTSConcept deleteProperty(DTSConcept c, DTSProperty p) throws DTSException {
		KnowledgeBase.Item i = writable(c);
		kb.deleteProperty(i, p);
		return full(i);
	}

	public boolean addSynonym(Synonym s) throws DTSException {
		kb.addSynonym(writable(s.getConcept()), s);
		return true;
	}

	public boolean updateSynonym(Synonym old, Synonym s) throws DTSException {
		writable(old.getConcept());
		return kb.updateSynonym(old, s);
	}

	public boolean deleteSynonym(Synonym s) throws DTSException {
		writable(s.getConcept());
		return kb.deleteSynonym(s);
	}
}
