// Stand-in for the terminology server (not available here): answers DTSConceptQuery calls (concept lookups, property and qualifier types, attribute edits).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;

public class DTSConceptQueryHandler extends Handler {

	public DTSConceptQueryHandler(KnowledgeBase kb) {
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

	public DTSPropertyType findPropertyTypeByName(String name, int ns) {
		return kb.type(DTSPropertyType.class, name, ns);
	}

	public QualifierType findQualifierTypeByName(String name, int ns) {
		return kb.type(QualifierType.class, name, ns);
	}

	public DTSPropertyType addPropertyType(DTSPropertyType t) throws DTSException {
		return kb.addType(t);
	}

	public QualifierType addQualifierType(QualifierType t) throws DTSException {
		return kb.addType(t);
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
}
