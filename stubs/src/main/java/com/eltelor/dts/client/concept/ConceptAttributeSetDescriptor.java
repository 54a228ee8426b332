// Stand-in for the terminology server's client library (not available here): says which attributes a fetched concept carries.
package com.eltelor.dts.client.concept;

import java.util.List;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.common.AttributeSetDescriptor;
import com.eltelor.dts.client.common.DTSObject;

public class ConceptAttributeSetDescriptor extends AttributeSetDescriptor {
	private static final long serialVersionUID = 1L;

	static final String PROPERTY = "property", SYNONYM = "synonym", ASSOCIATION = "association",
			INVERSE_ASSOCIATION = "inverseAssociation", ROLE = "role", INVERSE_ROLE = "inverseRole";

	/** Every attribute of a concept. */
	public static final ConceptAttributeSetDescriptor ALL_ATTRIBUTES = new ConceptAttributeSetDescriptor("ALL_ATTRIBUTES");
	/** Name, id, code and status only. */
	public static final ConceptAttributeSetDescriptor NO_ATTRIBUTES = new ConceptAttributeSetDescriptor("NO_ATTRIBUTES");

	static {
		ALL_ATTRIBUTES.setAllPropertyTypes(true);
		ALL_ATTRIBUTES.setAllSynonymTypes(true);
		ALL_ATTRIBUTES.setAllConceptAssociationTypes(true);
		ALL_ATTRIBUTES.setAllInverseConceptAssociationTypes(true);
		ALL_ATTRIBUTES.setAllRoleTypes(true);
		ALL_ATTRIBUTES.setAllInverseRoleTypes(true);
		ALL_ATTRIBUTES.setDefinedViewAttributes(true);
		ALL_ATTRIBUTES.setSubconcepts(true);
		ALL_ATTRIBUTES.setSuperconcepts(true);
	}

	private boolean definedViewAttributes;
	private boolean subconcepts;
	private boolean superconcepts;

	public ConceptAttributeSetDescriptor(String name) {
		super(name);
	}

	public ConceptAttributeSetDescriptor(String name, int attributesLimit) {
		super(name, attributesLimit);
	}

	public void setAllPropertyTypes(boolean b) { setAll(PROPERTY, b); }
	public boolean getAllPropertyTypes() { return isAll(PROPERTY); }
	public void addPropertyType(DTSPropertyType t) { addType(PROPERTY, t); }
	public DTSPropertyType[] getPropertyTypes() { List<DTSObject> l = typeList(PROPERTY); return l.toArray(new DTSPropertyType[l.size()]); }
	public boolean wantsProperty(DTSPropertyType t) { return wants(PROPERTY, t); }

	public void setAllSynonymTypes(boolean b) { setAll(SYNONYM, b); }
	public boolean getAllSynonymTypes() { return isAll(SYNONYM); }
	public void addSynonymType(AssociationType t) { addType(SYNONYM, t); }
	public AssociationType[] getSynonymTypes() { List<DTSObject> l = typeList(SYNONYM); return l.toArray(new AssociationType[l.size()]); }
	public boolean wantsSynonym(AssociationType t) { return wants(SYNONYM, t); }

	public void setAllConceptAssociationTypes(boolean b) { setAll(ASSOCIATION, b); }
	public boolean getAllConceptAssociationTypes() { return isAll(ASSOCIATION); }
	public void addConceptAssociationType(AssociationType t) { addType(ASSOCIATION, t); }
	public AssociationType[] getConceptAssociationTypes() { List<DTSObject> l = typeList(ASSOCIATION); return l.toArray(new AssociationType[l.size()]); }
	public boolean wantsConceptAssociation(AssociationType t) { return wants(ASSOCIATION, t); }

	public void setAllInverseConceptAssociationTypes(boolean b) { setAll(INVERSE_ASSOCIATION, b); }
	public boolean getAllInverseConceptAssociationTypes() { return isAll(INVERSE_ASSOCIATION); }
	public void addInverseConceptAssociationType(AssociationType t) { addType(INVERSE_ASSOCIATION, t); }
	public AssociationType[] getInverseConceptAssociationTypes() { List<DTSObject> l = typeList(INVERSE_ASSOCIATION); return l.toArray(new AssociationType[l.size()]); }
	public boolean wantsInverseConceptAssociation(AssociationType t) { return wants(INVERSE_ASSOCIATION, t); }

	public void setAllRoleTypes(boolean b) { setAll(ROLE, b); }
	public boolean getAllRoleTypes() { return isAll(ROLE); }
	public void addRoleType(DTSRoleType t) { addType(ROLE, t); }
	public DTSRoleType[] getRoleTypes() { List<DTSObject> l = typeList(ROLE); return l.toArray(new DTSRoleType[l.size()]); }
	public boolean wantsRole(DTSRoleType t) { return wants(ROLE, t); }

	public void setAllInverseRoleTypes(boolean b) { setAll(INVERSE_ROLE, b); }
	public boolean getAllInverseRoleTypes() { return isAll(INVERSE_ROLE); }
	public void addInverseRoleType(DTSRoleType t) { addType(INVERSE_ROLE, t); }
	public DTSRoleType[] getInverseRoleTypes() { List<DTSObject> l = typeList(INVERSE_ROLE); return l.toArray(new DTSRoleType[l.size()]); }
	public boolean wantsInverseRole(DTSRoleType t) { return wants(INVERSE_ROLE, t); }

	/** Kind, primitive flag, defining concepts and defining roles. */
	public void setDefinedViewAttributes(boolean b) { definedViewAttributes = b; }
	public boolean isDefinedViewAttributes() { return definedViewAttributes; }
	public void setSubconcepts(boolean b) { subconcepts = b; }
	public boolean isSubconcepts() { return subconcepts; }
	public void setSuperconcepts(boolean b) { superconcepts = b; }
	public boolean isSuperconcepts() { return superconcepts; }
}
