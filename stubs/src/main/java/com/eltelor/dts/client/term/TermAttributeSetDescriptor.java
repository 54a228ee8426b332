// Stand-in for the terminology server's client library (not available here): says which attributes a fetched term carries.
package com.eltelor.dts.client.term;

import java.util.List;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.common.AttributeSetDescriptor;
import com.eltelor.dts.client.common.DTSObject;

public class TermAttributeSetDescriptor extends AttributeSetDescriptor {
	private static final long serialVersionUID = 1L;

	static final String PROPERTY = "property", SYNONYM = "synonym", ASSOCIATION = "association",
			INVERSE_ASSOCIATION = "inverseAssociation";

	/** Every attribute of a term. */
	public static final TermAttributeSetDescriptor ALL_ATTRIBUTES = new TermAttributeSetDescriptor("ALL_ATTRIBUTES");
	/** Name, id, code and status only. */
	public static final TermAttributeSetDescriptor NO_ATTRIBUTES = new TermAttributeSetDescriptor("NO_ATTRIBUTES");

	static {
		ALL_ATTRIBUTES.setAllPropertyTypes(true);
		ALL_ATTRIBUTES.setAllSynonymTypes(true);
		ALL_ATTRIBUTES.setAllTermAssociationTypes(true);
		ALL_ATTRIBUTES.setAllInverseTermAssociationTypes(true);
	}

	public TermAttributeSetDescriptor(String name) {
		super(name);
	}

	public TermAttributeSetDescriptor(String name, int attributesLimit) {
		super(name, attributesLimit);
	}

	public void setAllPropertyTypes(boolean b) { setAll(PROPERTY, b); }
	public boolean getAllPropertyTypes() { return isAll(PROPERTY); }
	public void addPropertyType(DTSPropertyType t) { addType(PROPERTY, t); }
	public DTSPropertyType[] getPropertyTypes() { List<DTSObject> l = typeList(PROPERTY); return l.toArray(new DTSPropertyType[l.size()]); }
	public boolean wantsProperty(DTSPropertyType t) { return wants(PROPERTY, t); }

	/** Synonyms pointing at the term (the concepts that use it). */
	public void setAllSynonymTypes(boolean b) { setAll(SYNONYM, b); }
	public boolean getAllSynonymTypes() { return isAll(SYNONYM); }
	public void addSynonymType(AssociationType t) { addType(SYNONYM, t); }
	public AssociationType[] getSynonymTypes() { List<DTSObject> l = typeList(SYNONYM); return l.toArray(new AssociationType[l.size()]); }
	public boolean wantsSynonym(AssociationType t) { return wants(SYNONYM, t); }

	public void setAllTermAssociationTypes(boolean b) { setAll(ASSOCIATION, b); }
	public boolean getAllTermAssociationTypes() { return isAll(ASSOCIATION); }
	public void addTermAssociationType(AssociationType t) { addType(ASSOCIATION, t); }
	public AssociationType[] getTermAssociationTypes() { List<DTSObject> l = typeList(ASSOCIATION); return l.toArray(new AssociationType[l.size()]); }
	public boolean wantsTermAssociation(AssociationType t) { return wants(ASSOCIATION, t); }

	public void setAllInverseTermAssociationTypes(boolean b) { setAll(INVERSE_ASSOCIATION, b); }
	public boolean getAllInverseTermAssociationTypes() { return isAll(INVERSE_ASSOCIATION); }
	public void addInverseTermAssociationType(AssociationType t) { addType(INVERSE_ASSOCIATION, t); }
	public AssociationType[] getInverseTermAssociationTypes() { List<DTSObject> l = typeList(INVERSE_ASSOCIATION); return l.toArray(new AssociationType[l.size()]); }
	public boolean wantsInverseTermAssociation(AssociationType t) { return wants(INVERSE_ASSOCIATION, t); }
}
