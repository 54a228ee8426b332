package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

import java.util.List;

/**
 * Convert between AttributeSetDescriptors and their stand-in.  <p>
 *
 * Pretty big problem here if you ever create a PropertyType that is the
 *  same _name_ as an AssociationType.
 *
 */
public class AttributeSetManager {
    private static final boolean DEBUG = false;

    static void addAttribute(QualifiedObject attr,
                             ConceptAttributeSetDescriptor casd) {
        // The throwaway term descriptor absorbs any term-side flags. axisName is null here, so a
        // Parent or Child attribute must not come through this overload.
        addAttribute(attr, null, casd, new TermAttributeSetDescriptor("dummy"), null);
    }

    static void addAttribute(QualifiedObject attr,
                             TermAttributeSetDescriptor tasd) {
        // The throwaway concept descriptor absorbs any concept-side flags. axisName is null here,
        // so the same Parent/Child restriction applies.
        addAttribute(attr, null, new ConceptAttributeSetDescriptor("dummy"), tasd, null);
    }

    /**
     * Convert from generic Attributes to CAttrTypes+TAttrType, for
     * full integration into AttributeSetDescriptors.
     * attr - anything we could shove into an @attr@ clause
     * axisName - from getAxisName, allows us to check
     *            which axis the attr might be on.  This is needed since until
     *            we return a real QualifiedObject representation
     *            for things like "*Synonym", "*Association", etc,
     *            we need to get information from the axis name.<br>
     * casd - add to this concept attribute descriptor<br>
     * tasd - and this term attribute descriptor<br>
     * anonList - this might be an "anonymous" QO, so, let the caller know.
     */
    static void addAttribute(QualifiedObject attr, String axisName,
                             ConceptAttributeSetDescriptor casd,
                             TermAttributeSetDescriptor tasd,
                             List<QualifiedObject> anonList)
    {
        if (attr==null)
            return;

        DTSObject obj = attr.getObject();
        if (obj==null) {
            // OK, this is either something with a simple name like
            //  "Property" or "Role", that exists on both
            //  Concept and Term, or this is a request for more
            //  to be determined runtime.

            String attrName = attr.getName();

            // The names are compared case sensitively.
            if (attrName.equals("Preferred_Name") ||
                attrName.equals("Resolved_Name") ||
                attrName.equals("Synonym")) {
                // The exact names are tested before the endsWith checks below, so "Synonym" itself
                // selects concept synonyms, while any other name ending in "Synonym" selects only
                // term synonyms.
                casd.setAllSynonymTypes(true);
            }
            else
            if (attrName.equals("Primitive") ||
                attrName.equals("Kind") ||
                attrName.equals("Defining_Concept")
                ) {
                casd.setDefinedViewAttributes(true);
            }
            else
            if (attrName.endsWith("Synonym")) {
                tasd.setAllSynonymTypes(true);
            }
            else
            if (attrName.equals("Property")) {
                // A bare "Property" is the only simple name that switches on a category in both
                // descriptors.
                casd.setAllPropertyTypes(true);
                tasd.setAllPropertyTypes(true);
            }
            else
            if (attrName.endsWith("Role")) {
                // An inverse role never sets the defined view, even if the attribute is defining;
                // only forward roles do.
                if (attr.isInverse()) {
                    casd.setAllInverseRoleTypes(true);
                }
                else {
                    casd.setAllRoleTypes(true);
                    if (attr.isDefining())
                        casd.setDefinedViewAttributes(true);
                }
            }
            else
            if (attrName.endsWith("Association")) {
                if (attr.isInverse()) {
                    casd.setAllInverseConceptAssociationTypes(true);
                    tasd.setAllInverseTermAssociationTypes(true);
                }
                else {
                    casd.setAllConceptAssociationTypes(true);
                    tasd.setAllTermAssociationTypes(true);
                }
            }
            else
            if (attrName.equals("Parent")) {
                // Parent and Child are mirror images: a Parent on an axis starting with "[Inv]"
                // takes the forward concept association and role types, otherwise the inverse
                // ones, and Child does the opposite. axisName must not be null for these two
                // names, since startsWith is called on it.
                if (axisName.startsWith("[Inv]")) {
                    casd.setAllConceptAssociationTypes(true);
                    casd.setAllRoleTypes(true);
                }
                else {
                    casd.setAllInverseConceptAssociationTypes(true);
                    casd.setAllInverseRoleTypes(true);
                }
            }
            else
            if (attrName.equals("Child")) {
                if (axisName.startsWith("[Inv]")) {
                    casd.setAllInverseConceptAssociationTypes(true);
                    casd.setAllInverseRoleTypes(true);
                }
                else {
                    casd.setAllConceptAssociationTypes(true);
                    casd.setAllRoleTypes(true);
                }
            }
        }
        else {
            // When you are sending back restrictions on attributes by name
            //  (or qualified name), they may sometimes result in
            //  TypeTokens, with the default namespaceId, if it is not
            //  yet resolved.  If so, we need to hold up on this call
            //  until the QualifiedObject is totally resolved.
            if (obj.getNamespaceId()<0) {
                // A negative namespace id marks an object that is not yet resolved, so it is
                // deferred rather than added. With a null anonList it is dropped without notice.
                if (anonList!=null)
                    anonList.add(attr);
            }
            else {
                // Group all of the types together!
                if (obj instanceof DTSPropertyType) {
                    // Only properties that attach to CONCEPT go to the concept descriptor. Every
                    // other attachment goes to the term descriptor.
                    if ( ((DTSPropertyType)obj).getAttachesTo() ==
                         ModifiesItemType.CONCEPT)
                        casd.addPropertyType((DTSPropertyType)obj);
                    else
                        tasd.addPropertyType((DTSPropertyType)obj);
                }
                else
                if (obj instanceof DTSRoleType) {
                    if (attr.isDefining())
                        casd.setDefinedViewAttributes(true);
                    if (attr.isInverse())
                        casd.addInverseRoleType((DTSRoleType)obj);
                    else
                        casd.addRoleType((DTSRoleType)obj);
                }
                else if (isSynonymType(obj)) {
                    // This test must come before the plain AssociationType branch. Synonym
                    // association types go to both descriptors as synonym types, never into the
                    // concept or term association lists.
                    casd.addSynonymType((AssociationType)obj);
                    tasd.addSynonymType((AssociationType)obj);
                } else if (obj instanceof AssociationType) {
                    // Association types that connect CONCEPTS go to the concept descriptor. Any
                    // other non-synonym kind is treated as a term association.
                    if (((AssociationType) obj).getItemsConnected() ==
                        ItemsConnected.CONCEPTS)
                    {
                        if (attr.isInverse())
                        casd.addInverseConceptAssociationType((AssociationType)obj);
                        else
                        casd.addConceptAssociationType((AssociationType)obj);
                    }
                    else {
                        if (attr.isInverse())
                        tasd.addInverseTermAssociationType((AssociationType)obj);
                        else
                        tasd.addTermAssociationType((AssociationType)obj);
                    }
                }
            }
        }
    }

    /**
     * Fill an attribute set desc and ta.  Hope they are empty,
     * we won't check.
     */
    public static void fillAttributes(List<QualifiedObject> attrList, int nsid,
                                      ConceptAttributeSetDescriptor casd) {
        // Each type is looked up again by name within namespace nsid, so the descriptor holds the
        // instances from that namespace. Names that are not found are skipped. Any exception is
        // printed and swallowed, which leaves casd partly filled up to the failing entry.
        try {
            DTSQuery queryManager = DTSAppManager.getQuery();
            // A null attrList throws inside the try, and that exception is caught below.
            for (QualifiedObject qo : attrList) {
                DTSObject obj = qo.getObject();
                if (obj instanceof DTSPropertyType) {
                    DTSPropertyType ptype =
                        DTSAppManager.getQuery().getNavQuery().
                            findPropertyTypeByName(obj.getName(), nsid);
                    if (ptype!=null)
                        casd.addPropertyType(ptype);
                }
                else
                if (obj instanceof AssociationType) {
                    AssociationType atype =
                        queryManager. getAssociationQuery().
                            findAssociationTypeByName(obj.getName(), nsid);
                    if (atype==null) {
                        // WE CAN NOT THROW EXCEPTION HERE!
                        // Probably the namespace was already auto resolved and
                        // the association type is hidden already.  Not much 
                        // we can do really, but it's better to continue than throwing exception.
                        continue;
                    }
                    // TERMS association types are ignored here, and so is any other kind not
                    // tested below. Synonym types are added as synonyms, not as associations.
                    if (atype.getItemsConnected().equals(ItemsConnected.CONCEPTS)) {
                        if (qo.isInverse())
                            casd.addInverseConceptAssociationType(atype);
                        else
                            casd.addConceptAssociationType(atype);
                    }
                    else
                    if (atype.getItemsConnected().equals(ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM)) {
                        casd.addSynonymType(atype);
                    }
                }
                else
                if (obj instanceof DTSRoleType) {
                    DTSRoleType rtype =
                        queryManager.getNavQuery().
                            findRoleTypeByName(obj.getName(), nsid);
                    if (rtype==null)
                         continue;
                    if (qo.isInverse())
                        casd.addInverseRoleType(rtype);
                    else
                        casd.addRoleType(rtype);
                }
            }
        }
        catch (Exception e) {
            // WE CAN NOT THROW THIS EXCEPTION
            // SEE COMMENT ABOVE
            e.printStackTrace();
        }
    }

    /**
     * Fill attribute TERM set desc hope they are empty,
     * we won't check.
     */
    public static void fillAttributes(List<QualifiedObject> attrList, int nsid,
                                      TermAttributeSetDescriptor tasd) {
        // Same lookup as the concept variant, but role types are never added here, and CONCEPTS
        // association types are ignored. Exceptions are printed and swallowed, so tasd may be
        // partly filled.
        try {
            DTSQuery queryManager = DTSAppManager.getQuery();
            for (QualifiedObject qo : attrList) {
                DTSObject obj = qo.getObject();
                if (obj instanceof DTSPropertyType) {
                    DTSPropertyType ptype =
                        queryManager.getNavQuery().
                            findPropertyTypeByName(obj.getName(), nsid);
                    if (ptype!=null)
                        tasd.addPropertyType(ptype);
                }
                else
                if (obj instanceof AssociationType) {
                    AssociationType atype =
                        queryManager.getAssociationQuery().
                            findAssociationTypeByName(obj.getName(), nsid);
                    if (atype==null) {
                        // WE CAN NOT THROW EXCEPTION HERE!
                        // Probably the namespace was already auto resolved and
                        // the association type is hidden already.  Not much
                        // we can do really, but it's better to continue than throwing exception.
                        continue;
                    }
                    if (atype.getItemsConnected().equals(ItemsConnected.TERMS)) {
                        if (qo.isInverse())
                            tasd.addInverseTermAssociationType(atype);
                        else
                            tasd.addTermAssociationType(atype);
                    }
        // Add synonyms to TAttr
                    else if
                        (atype.getItemsConnected().equals(ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM)) {
                        tasd.addSynonymType(atype);
                    }
                }
            }
        }
        catch (Exception e) {
            // WE CAN NOT THROW THIS EXCEPTION
            // SEE COMMENT ABOVE

            e.printStackTrace();
            // reset
            tasd = new TermAttributeSetDescriptor("anon");
        }
    }
    
    /**
     * Only an AssociationType whose items connected are CONCEPT_WITH_SYNONYMOUS_TERM counts as a
     * synonym type. Any other object, including null, gives false.
     */
    private static boolean isSynonymType(DTSObject obj) {
        if (obj instanceof AssociationType) 
            if (((AssociationType)obj).getItemsConnected().equals(ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM))
                return true;
        return false;
    }
}
