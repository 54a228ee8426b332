// Stand-in for the terminology server's client library (not available here): an association between two items (concepts or terms) that carries qualifiers.
package com.eltelor.dts.client.association;

import com.eltelor.dts.client.common.DTSObject;

public abstract class QualifiedAssociation extends Association {
	private static final long serialVersionUID = 1L;

	protected QualifiedAssociation(AssociationType associationType) {
		super(associationType);
	}

	public abstract DTSObject getFromItem();

	public abstract DTSObject getToItem();

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || o.getClass() != getClass()) return false;
		QualifiedAssociation a = (QualifiedAssociation) o;
		return same(getAssociationType(), a.getAssociationType()) && same(getFromItem(), a.getFromItem()) && same(getToItem(), a.getToItem());
	}

	@Override
	public int hashCode() {
		return ((getAssociationType() == null ? 0 : getAssociationType().hashCode()) * 31
				+ (getFromItem() == null ? 0 : getFromItem().hashCode())) * 31
				+ (getToItem() == null ? 0 : getToItem().hashCode());
	}

	@Override
	public String toString() {
		return getFromItem() + " " + (getAssociationType() == null ? "?" : getAssociationType().getName()) + " " + getToItem();
	}
}
