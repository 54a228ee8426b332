// Stand-in for the terminology server's client library (not available here): a concept with the attributes it was fetched with.
package com.eltelor.dts.client.concept;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.PropertiedObject;
import com.eltelor.dts.client.common.ItemStatus;

public class DTSConcept extends PropertiedObject {
	private static final long serialVersionUID = 1L;

	private ItemStatus status = ItemStatus.ACTIVE;
	private Date snapshotDate;
	private Synonym preferredTerm;
	private List<Synonym> synonyms = new ArrayList<Synonym>();
	private List<ConceptAssociation> conceptAssociations = new ArrayList<ConceptAssociation>();
	private List<ConceptAssociation> inverseConceptAssociations = new ArrayList<ConceptAssociation>();

	/** A new concept (no id yet) in the given namespace. */
	public DTSConcept(String name, int namespaceId) {
		super(name, -1, null, namespaceId);
	}

	/** A new concept with a code (no id yet) in the given namespace. */
	public DTSConcept(String name, String code, int namespaceId) {
		super(name, -1, code, namespaceId);
	}

	public DTSConcept(String name, int id, String code, int namespaceId) {
		super(name, id, code, namespaceId);
	}

	public DTSConcept(String name, int id, String code, int namespaceId, Date snapshotDate, ItemStatus status, Synonym preferredTerm) {
		super(name, id, code, namespaceId);
		this.snapshotDate = snapshotDate;
		if (status != null)
			this.status = status;
		this.preferredTerm = preferredTerm;
	}

	/** A copy of source's fields and attribute lists (for ConceptChild/ConceptParent). */
	protected DTSConcept(DTSConcept source) {
		super(source.name, source.id, source.code, source.namespaceId);
		status = source.status;
		snapshotDate = source.snapshotDate;
		preferredTerm = source.preferredTerm;
		setFetchedProperties(source.getFetchedProperties());
		synonyms.addAll(source.synonyms);
		conceptAssociations.addAll(source.conceptAssociations);
		inverseConceptAssociations.addAll(source.inverseConceptAssociations);
	}

	@Override
	protected Class<?> equalityFamily() { return DTSConcept.class; }

	public ItemStatus getStatus() { return status; }
	public void setStatus(ItemStatus status) { this.status = status; }
	/** Date the concept was read at (null = current). */
	public Date getSnapshotDate() { return snapshotDate; }
	public void setSnapshotDate(Date snapshotDate) { this.snapshotDate = snapshotDate; }


	public Synonym[] getFetchedSynonyms() { return synonyms.toArray(new Synonym[synonyms.size()]); }
	public void addSynonym(Synonym s) { synonyms.add(s); }

	/** The preferred synonym: the one set, else the first fetched synonym marked preferred, else null. */
	public Synonym getFetchedPreferredTerm() {
		if (preferredTerm != null)
			return preferredTerm;
		for (Synonym s : synonyms)
			if (s.isPreferred())
				return s;
		return null;
	}
	public void setFetchedPreferredTerm(Synonym s) { preferredTerm = s; }

	public ConceptAssociation[] getFetchedConceptAssociations() { return conceptAssociations.toArray(new ConceptAssociation[conceptAssociations.size()]); }
	public void addConceptAssociation(ConceptAssociation a) { conceptAssociations.add(a); }

	public ConceptAssociation[] getFetchedInverseConceptAssociations() { return inverseConceptAssociations.toArray(new ConceptAssociation[inverseConceptAssociations.size()]); }
	public void addInverseConceptAssociation(ConceptAssociation a) { inverseConceptAssociations.add(a); }

	static <T> List<T> toList(T[] a) {
		List<T> l = new ArrayList<T>();
		if (a != null)
			for (T t : a)
				if (t != null)
					l.add(t);
		return l;
	}
}
