// Stand-in for the terminology server (not available here): answers SearchQuery calls (concept lookups and pattern searches).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;

public class SearchQueryHandler extends Handler {

	public SearchQueryHandler(KnowledgeBase kb) {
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

	/** One entry per id, in request order (null where none); ns[k] or the single ns given applies to ids[k]. */
	public DTSConcept[] findConceptsById(int[] ids, int[] ns, ConceptAttributeSetDescriptor d) {
		DTSConcept[] r = new DTSConcept[ids.length];
		for (int k = 0; k < ids.length; k++) {
			r[k] = conceptById(ids[k], ns == null || ns.length == 0 ? -1 : ns[Math.min(k, ns.length - 1)], d);
		}
		return r;
	}

	public DTSConcept[] findConceptsByCode(String[] codes, int[] ns, ConceptAttributeSetDescriptor d) {
		DTSConcept[] r = new DTSConcept[codes.length];
		for (int k = 0; k < codes.length; k++) {
			r[k] = conceptByCode(codes[k], ns == null || ns.length == 0 ? -1 : ns[Math.min(k, ns.length - 1)], d);
		}
		return r;
	}

	public DTSConcept[] findConceptsWithNameMatching(String pattern, DTSSearchOptions o) throws DTSException {
		return searchConcepts(o, nameTest(pattern));
	}

	public DTSConcept[] findConceptsWithNameMatching(String pattern, DTSSearchOptions o, boolean includeSynonyms) throws DTSException {
		final Test name = nameTest(pattern);
		final Test syn = includeSynonyms ? synonymTest(null, pattern) : null;
		return searchConcepts(o, new Test() {
			public boolean ok(KnowledgeBase.Item i) throws DTSException {
				return name.ok(i) || (syn != null && syn.ok(i));
			}
		});
	}

	public DTSConcept[] findConceptsWithPropertyMatching(DTSPropertyType type, String pattern, DTSSearchOptions o) throws DTSException {
		return searchConcepts(o, propertyTest(type, pattern));
	}

	public DTSConcept[] findConceptsWithPropertyQualifierMatching(DTSPropertyType type, QualifierType qtype, String pattern,
			DTSSearchOptions o) throws DTSException {
		return searchConcepts(o, propertyQualifierTest(type, qtype, pattern));
	}

	public DTSConcept[] findConceptsWithRoleMatching(DTSRoleType type, String pattern, DTSSearchOptions o) throws DTSException {
		return searchConcepts(o, roleTest(type, pattern, false));
	}

	public DTSConcept[] findConceptsWithInverseRoleMatching(DTSRoleType type, String pattern, DTSSearchOptions o) throws DTSException {
		return searchConcepts(o, roleTest(type, pattern, true));
	}

	public DTSConcept[] findConceptsWithConceptAssociationMatching(AssociationType type, String pattern, DTSSearchOptions o)
			throws DTSException {
		return searchConcepts(o, associationTest(type, pattern, false));
	}

	public DTSConcept[] findConceptsWithInverseConceptAssociationMatching(AssociationType type, String pattern, DTSSearchOptions o)
			throws DTSException {
		return searchConcepts(o, associationTest(type, pattern, true));
	}

	public DTSConcept[] findConceptsWithSynonymMatching(AssociationType type, String pattern, DTSSearchOptions o) throws DTSException {
		return searchConcepts(o, synonymTest(type, pattern));
	}

	public DTSConcept[] findConceptsWithKind(Kind kind, DTSSearchOptions o) throws DTSException {
		final Kind k = kb.resolve(kind);
		return searchConcepts(o, new Test() {
			public boolean ok(KnowledgeBase.Item i) {
				return i.kind == k;
			}
		});
	}

	public DTSPropertyType findPropertyTypeByName(String name, int ns) {
		return kb.type(DTSPropertyType.class, name, ns);
	}

	public QualifierType findQualifierTypeByName(String name, int ns) {
		return kb.type(QualifierType.class, name, ns);
	}

	public DTSPropertyType[] getConceptPropertyTypes(int ns) {
		return kb.propertyTypes(ns, ModifiesItemType.CONCEPT).toArray(new DTSPropertyType[0]);
	}

	public DTSPropertyType[] getAllConceptPropertyTypes() {
		return kb.propertyTypes(-1, ModifiesItemType.CONCEPT).toArray(new DTSPropertyType[0]);
	}

	public QualifierType[] getConceptPropertyQualifierTypes(int ns) {
		return kb.qualifierTypes(ns, QualifiesItemType.CONCEPT_PROPERTY).toArray(new QualifierType[0]);
	}

	public DTSConcept updateProperty(DTSConcept c, DTSProperty old, DTSProperty p) throws DTSException {
		KnowledgeBase.Item i = writable(c);
		kb.updateProperty(i, old, p);
		return full(i);
	}
}
