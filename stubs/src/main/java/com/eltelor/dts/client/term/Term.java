// Stand-in for the terminology server's client library (not available here): a term with the attributes it was fetched with.
package com.eltelor.dts.client.term;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.PropertiedObject;
import com.eltelor.dts.client.common.ItemStatus;

public class Term extends PropertiedObject {
	private static final long serialVersionUID = 1L;

	private ItemStatus status = ItemStatus.ACTIVE;
	private Date snapshotDate;
	private List<TermAssociation> termAssociations = new ArrayList<TermAssociation>();
	private List<TermAssociation> inverseTermAssociations = new ArrayList<TermAssociation>();
	private List<Synonym> synonyms = new ArrayList<Synonym>();

	/** A new term (no id yet) in the given namespace. */
	public Term(String name, int namespaceId) {
		super(name, -1, null, namespaceId);
	}

	public Term(String name, int id, String code, int namespaceId) {
		super(name, id, code, namespaceId);
	}

	@Override
	protected Class<?> equalityFamily() { return Term.class; }

	public ItemStatus getStatus() { return status; }
	public void setStatus(ItemStatus status) { this.status = status; }
	public Date getSnapshotDate() { return snapshotDate; }
	public void setSnapshotDate(Date snapshotDate) { this.snapshotDate = snapshotDate; }


	public TermAssociation[] getFetchedTermAssociations() { return termAssociations.toArray(new TermAssociation[termAssociations.size()]); }
	public void addTermAssociation(TermAssociation a) { termAssociations.add(a); }

	public TermAssociation[] getFetchedInverseTermAssociations() { return inverseTermAssociations.toArray(new TermAssociation[inverseTermAssociations.size()]); }
	public void addInverseTermAssociation(TermAssociation a) { inverseTermAssociations.add(a); }

	/** Synonyms of concepts that use this term. */
	public Synonym[] getFetchedSynonyms() { return synonyms.toArray(new Synonym[synonyms.size()]); }
	public void addSynonym(Synonym s) { synonyms.add(s); }
}
