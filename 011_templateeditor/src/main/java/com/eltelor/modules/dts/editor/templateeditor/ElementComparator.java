/*
 * Decides whether a form element's value has changed by comparing its start object with its new
 * object, field by field, according to the element's attribute type. Concept forms and term forms
 * have separate entry points because their association classes differ; both share the property,
 * role and qualifier helpers. A missing object on exactly one side counts as a change, and missing
 * on both counts as none. Qualifier lists and role groups are matched one-to-one, in any order, by
 * blanking each matched entry so it cannot be matched twice.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.RoleGroup;
import com.eltelor.dts.client.concept.OntylogConcept;

import java.util.Vector;

public class ElementComparator {

    // return true if the field is a modified concept
    static boolean isModifiedConceptElement(FormElement element) {
        Object oldObject = element.getStartObject();
        Object newObject = element.getNewObject();

        if (oldObject == null && newObject == null) return false;
        if (oldObject == null || newObject == null) return true;

        // Types with no case here, such as ROLE_TYPE and the qualifier types, fall to default and
        // never count as modified.
        switch (element.getType()) {
            case AttributeObject.NAME_TYPE :
            case AttributeObject.CODE_TYPE :
            case AttributeObject.ID_TYPE :
                // fixed types are read-only
                return false;

            case AttributeObject.SYNONYM_TYPE :
                Synonym oldSyn = (Synonym) oldObject;
                Synonym newSyn = (Synonym) newObject;
                // A changed term is a change; otherwise the XOR is true only when exactly one side
                // is marked preferred.
                if (!oldSyn.getTerm().equals(newSyn.getTerm()))
                    return true;
                return oldSyn.isPreferred() ^ newSyn.isPreferred();

            case AttributeObject.PROPERTY_TYPE :
                return isModifiedProperty((DTSProperty)oldObject, (DTSProperty)newObject);

            case AttributeObject.ASSOCIATION_TYPE :
            case AttributeObject.INV_ASSOCIATION_TYPE :
                ConceptAssociation oldAssn = (ConceptAssociation)oldObject;
                ConceptAssociation newAssn = (ConceptAssociation)newObject;
                // Checks run in the order type, source concept, target concept, then qualifiers;
                // the first difference returns true.
                if (!oldAssn.getAssociationType().equals(newAssn.getAssociationType()))
                    return true;
                if (!oldAssn.getFromConcept().equals(newAssn.getFromConcept()))
                    return true;
                if (!oldAssn.getToConcept().equals(newAssn.getToConcept()))
                    return true;
                return areModifiedQualifiers(oldAssn.getFetchedQualifiers(), newAssn.getFetchedQualifiers());

            case AttributeObject.DEFINING_ROLE_TYPE :
                return isModifiedRole((DTSRole)oldObject, (DTSRole)newObject);

            case AttributeObject.DEFINING_CONCEPT_TYPE :
                OntylogConcept oldCon = (OntylogConcept)oldObject;
                OntylogConcept newCon = (OntylogConcept)newObject;
                // Depends entirely on OntylogConcept.equals.
                return !oldCon.equals(newCon);

            case AttributeObject.PRIMITIVE_TYPE :
                // For this type the start and new objects are plain Strings.
                return !((String)oldObject).equals((String)newObject);
            case AttributeObject.KIND_TYPE :
                return false;

            case AttributeObject.ROLE_GROUP_TYPE :
                RoleGroup oldGroup = (RoleGroup)oldObject;
                RoleGroup newGroup = (RoleGroup)newObject;
                // With equal counts, each new role must match a still-unmatched old role; e.g. old
                // {A,B} against new {B,A} is unchanged, but old {A,A} against new {A,B} is changed
                // because B finds no partner.
                if (oldGroup.getNumberOfRoles() != newGroup.getNumberOfRoles()) return true;

                Vector<DTSRole> oldRoles = oldGroup.unGroup();
                Vector<DTSRole> newRoles = newGroup.unGroup();
                for (DTSRole newRole : newRoles) {
                    boolean found = false;
                    for (int idx=0; idx<oldRoles.size(); idx++) {
                        DTSRole oldRole = oldRoles.get(idx);
                        if (oldRole == null) continue;
                        if (isModifiedRole(oldRole, newRole) == false) {
                            found = true;
                            // Blanking the matched old role stops a second identical new role from
                            // matching it again.
                            oldRoles.set(idx, null);
                            break;
                        }
                    }

                    if (!found) return true;
                }
                return false;

            default :
                return false;

        }
    }


    // return true if the field is a modified term
    static boolean isModifiedTermElement(FormElement element) {
        Object oldObject = element.getStartObject();
        Object newObject = element.getNewObject();

        if (oldObject == null && newObject == null) return false;
        if (oldObject == null || newObject == null) return true;

        // Term forms compare only property and association values; synonym, role and other types
        // fall to default and count as unmodified.
        switch (element.getType()) {
            case AttributeObject.NAME_TYPE :
            case AttributeObject.CODE_TYPE :
            case AttributeObject.ID_TYPE :
                // fixed types are read-only
                return false;

            case AttributeObject.PROPERTY_TYPE :
                return isModifiedProperty((DTSProperty)oldObject, (DTSProperty)newObject);

            case AttributeObject.ASSOCIATION_TYPE :
            case AttributeObject.INV_ASSOCIATION_TYPE :
                TermAssociation oldAssn = (TermAssociation)oldObject;
                TermAssociation newAssn = (TermAssociation)newObject;
                if (!oldAssn.getAssociationType().equals(newAssn.getAssociationType()))
                    return true;
                // Term associations are compared by their source and target terms rather than
                // concepts.
                if (!oldAssn.getFromTerm().equals(newAssn.getFromTerm()))
                    return true;
                if (!oldAssn.getToTerm().equals(newAssn.getToTerm()))
                    return true;
                return areModifiedQualifiers(oldAssn.getFetchedQualifiers(), newAssn.getFetchedQualifiers());

            default :
                return false;

        }
    }


    /**
     * A property changes when its type, its value or its set of qualifiers differs.
     */
    private static boolean isModifiedProperty(DTSProperty oldProp, DTSProperty newProp) {
        if (!oldProp.getPropertyType().equals(newProp.getPropertyType()))
            return true;
        if (!oldProp.getValue().equals(newProp.getValue()))
            return true;
        return areModifiedQualifiers(oldProp.getFetchedQualifiers(), newProp.getFetchedQualifiers());
    }

    /**
     * Roles are equal only when type, value concept and role modifier all match; the old role's
     * modifier is dereferenced, so it must be non-null.
     */
    private static boolean isModifiedRole(DTSRole oldRole, DTSRole newRole) {
        if (!oldRole.getRoleType().equals(newRole.getRoleType()))
            return true;

        if (!oldRole.getValueConcept().equals(newRole.getValueConcept()))
            return true;

        return !oldRole.getRoleModifier().equals(newRole.getRoleModifier());
    }

    /**
     * Each old qualifier must pair with an unused new one of equal type and value, and matched
     * entries are set to null in the newQuals array itself. Example: old [(T,1)] against new
     * [(T,1),(T,2)] finds every old entry, then the length test reports a change because one was
     * added.
     */
    private static boolean areModifiedQualifiers(DTSQualifier[] oldQuals, DTSQualifier[] newQuals) {
        for (DTSQualifier oldQual : oldQuals) {
            boolean found = false;
            for (int idx=0; idx<newQuals.length; idx++) {
                DTSQualifier newQual = newQuals[idx];
                if (newQual == null) continue;
                if (newQual.getQualifierType().equals(oldQual.getQualifierType())) {
                    if (newQual.getValue().equals(oldQual.getValue())) {
                        found = true;
                        newQuals[idx] = null;
                        break;
                    }
                }
            }
            if (!found) return true;
        }

        // if we get here then all old ones were found, so must now check if there are deleted new ones
        return (oldQuals.length != newQuals.length);
    }
}
