/*
 * Wraps a concept as a concept object context and exposes filtered views of the roles,
 * associations and defining concepts already fetched onto it. The role and defining-concept
 * accessors treat the object as an OntylogConcept. refresh replaces the wrapped concept with a
 * fresh lookup, which controls which fetched data these accessors can return.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;

public class ConceptContext extends ObjectContext {

    public ConceptContext(DTSConcept con) {
        super(ObjectContext.Type.CONCEPT, con);
    }
    
    public DTSConcept getConcept() { return (DTSConcept)object; }
    
    public void setConcept(DTSConcept con) { setObject(con); }
    
    public DTSConcept[] getDefiningConcepts() {
        // Returns only what was fetched with the concept; nothing is loaded here.
        return ((OntylogConcept)object).getFetchedDefiningConcepts();
    }
    
    public DTSRole[] getRoles(DTSRoleType rtype, boolean isDefining, boolean isInverse) {
        int cnt = 0;
        DTSRole[] roles;
        // isDefining takes precedence, so passing both flags as true returns the defining roles,
        // not the inverse ones.
        if (isDefining)
            roles = ((OntylogConcept)object).getFetchedDefiningRoles();
        else if (isInverse)
            roles = ((OntylogConcept)object).getFetchedInverseRoles();
        else 
            roles = ((OntylogConcept)object).getFetchedRoles();
        
        // Two passes: the first counts the matches to size the array exactly, and the second fills
        // it in order. For example, 5 roles with 2 of type rtype give an array of length 2, while
        // a null rtype keeps all 5.
        for (int i = 0; i < roles.length; i++) 
            if ((rtype == null) || roles[i].getRoleType().equals(rtype))
                cnt++;
        
        DTSRole[] result = new DTSRole[cnt];
        cnt = 0;
        for (int i = 0; i < roles.length; i++) {
            if ((rtype == null) || roles[i].getRoleType().equals(rtype))
                result[cnt++] = roles[i];
        }
        return result;
    }

    public ConceptAssociation[] getAssociations(AssociationType atype, boolean isInverse) {
        int cnt = 0;
        ConceptAssociation[] assns;
        
        if (isInverse)
            assns = ((DTSConcept)object).getFetchedInverseConceptAssociations();
        else
            assns = ((DTSConcept)object).getFetchedConceptAssociations();
        
        // Uses the same count-then-fill filtering as getRoles, where a null atype keeps every
        // association.
        for (int i = 0; i < assns.length; i++) 
            if ((atype == null) || assns[i].getAssociationType().equals(atype))
                cnt++;
        
        ConceptAssociation[] result = new ConceptAssociation[cnt];
        cnt = 0;
        for (int i = 0; i < assns.length; i++) {
            if ((atype == null) || assns[i].getAssociationType().equals(atype))
                result[cnt++] = assns[i];
        }
        return result;
    }
    
    public void refresh(ConceptAttributeSetDescriptor casd) throws DTSException {
        // Looks the concept up again by id and namespace id, using casd to decide which attributes
        // the new object carries, and replaces the wrapped object with it.
        object = DTSAppManager.getQuery().getSearchQuery().findConceptById(((DTSConcept)object).getId(),
                ((DTSConcept)object).getNamespaceId(), casd);
    }
}
