// Stand-in for the terminology server (not available here): answers AssociationQuery calls (association types and concept/term associations).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.common.ContentType;

public class AssociationQueryHandler extends Handler {

	public AssociationQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	public AssociationType addAssociationType(AssociationType t) throws DTSException {
		return kb.addType(t);
	}

	public boolean addConceptAssociation(ConceptAssociation a) throws DTSException {
		kb.addAssociation(writable(a.getFromConcept()), a.getAssociationType(), a.getToConcept(), a.getFetchedQualifiers());
		return true;
	}

	public void updateConceptAssociation(ConceptAssociation old, ConceptAssociation a) throws DTSException {
		kb.updateAssociation(writable(old.getFromConcept()), old.getAssociationType(), old.getToConcept(), a.getAssociationType(),
				a.getToConcept(), a.getFetchedQualifiers());
	}

	public void deleteConceptAssociation(ConceptAssociation a) throws DTSException {
		kb.deleteAssociation(writable(a.getFromConcept()), a.getAssociationType(), a.getToConcept());
	}

	public boolean addTermAssociation(TermAssociation a) throws DTSException {
		kb.addAssociation(writable(a.getFromTerm()), a.getAssociationType(), a.getToTerm(), a.getFetchedQualifiers());
		return true;
	}

	public void updateTermAssociation(TermAssociation old, TermAssociation a) throws DTSException {
		kb.updateAssociation(writable(old.getFromTerm()), old.getAssociationType(), old.getToTerm(), a.getAssociationType(), a.getToTerm(),
				a.getFetchedQualifiers());
	}

	public void deleteTermAssociation(TermAssociation a) throws DTSException {
		kb.deleteAssociation(writable(a.getFromTerm()), a.getAssociationType(), a.getToTerm());
	}

	public AssociationType findAssociationTypeByName(String name, int ns) {
		return kb.type(AssociationType.class, name, ns);
	}

	public QualifierType findQualifierTypeByName(String name, int ns) {
		return kb.type(QualifierType.class, name, ns);
	}

	/** A qualifier type of authority properties, by name (contentId: the authority; <= 0 any). */
	public QualifierType findAuthorityQualifierTypeByName(String name, int contentId) {
		for (QualifierType t : kb.contentTypes(QualifierType.class, contentId, ContentType.AUTHORITY)) {
			if (KnowledgeBase.same(t.getName(), name)) {
				return t;
			}
		}
		for (QualifierType t : kb.types(QualifierType.class, -1)) {
			if (t.getQualifies() == QualifiesItemType.AUTHORITY_PROPERTY && KnowledgeBase.same(t.getName(), name)) {
				return t;
			}
		}
		return null;
	}

	public AssociationType[] getSynonymTypes(int ns) {
		return kb.associationTypes(ns, ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM).toArray(new AssociationType[0]);
	}

	public AssociationType[] getAllSynonymTypes() {
		return getSynonymTypes(-1);
	}

	public AssociationType[] getConceptAssociationTypes(int ns) {
		return kb.associationTypes(ns, ItemsConnected.CONCEPTS).toArray(new AssociationType[0]);
	}

	public AssociationType[] getAllConceptAssociationTypes() {
		return getConceptAssociationTypes(-1);
	}

	public AssociationType[] getTermAssociationTypes(int ns) {
		return kb.associationTypes(ns, ItemsConnected.TERMS).toArray(new AssociationType[0]);
	}

	public QualifierType[] getConceptPropertyQualifierTypes(int ns) {
		return kb.qualifierTypes(ns, QualifiesItemType.CONCEPT_PROPERTY).toArray(new QualifierType[0]);
	}

	public QualifierType[] getAllConceptPropertyQualifierTypes() {
		return getConceptPropertyQualifierTypes(-1);
	}

	public QualifierType[] getTermPropertyQualifierTypes(int ns) {
		return kb.qualifierTypes(ns, QualifiesItemType.TERM_PROPERTY).toArray(new QualifierType[0]);
	}

	public QualifierType[] getConceptAssociationQualifierTypes(int ns) {
		return kb.qualifierTypes(ns, QualifiesItemType.CONCEPT_ASSOCIATION).toArray(new QualifierType[0]);
	}

	public QualifierType[] getAllConceptAssociationQualifierTypes() {
		return getConceptAssociationQualifierTypes(-1);
	}

	public QualifierType[] getTermAssociationQualifierTypes(int ns) {
		return kb.qualifierTypes(ns, QualifiesItemType.TERM_ASSOCIATION).toArray(new QualifierType[0]);
	}
}
