package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;

public class TermContext extends ObjectContext {

    /**
     * Instantiates a new TermContext for the specified Term.
     * @param term the Term to use to create the Context.
     */
   public TermContext(Term term) {
      super(Type.TERM, term);
   }

   /**
    * Gets the Term for this TermContext.
    * @return the associated Term.
    */
   public Term getTerm() {
      // The cast holds because the constructor and setTerm only accept a Term.
      return (Term) this.object;
   }

   /**
    * Sets the Term for this TermContext.
    * @param term the Term for the TermContext.
    */
   public void setTerm(Term term) {
      this.setObject(term);
   }

   /**
    * Gets all associations attached to the term of the context.
    * @param atype the optional association type.
    * @param isInverse true if we are looking for inverse associations.
    * @return the array of associations.
    */
   public TermAssociation[] getAssociations(AssociationType atype,boolean isInverse) {
      // Counts then copies with the same test; a null atype keeps every association of the chosen
      // direction.
      int cnt = 0;
      TermAssociation assns[];
      if(isInverse)
         assns = ((Term)this.object).getFetchedInverseTermAssociations();
      else
         assns = ((Term)this.object).getFetchedTermAssociations();

      // Find the associations which match the association type.
      for(int i=0;i<assns.length;i++) {
         if(atype == null || assns[i].getAssociationType().equals(atype))
         cnt++;
      }
      TermAssociation ret[] = new TermAssociation[cnt];
      cnt = 0;
      for(int i=0;i<assns.length;i++) {
         if(atype == null || assns[i].getAssociationType().equals(atype))
            ret[cnt++] = assns[i];
      }
      return ret;
   }

   public void refresh (TermAttributeSetDescriptor descriptor) throws DTSException
   {
      // Replaces object with a fresh fetch by id and namespace so the descriptor decides which
      // attributes are loaded; the old instance is dropped.
      this.object = DTSAppManager.getQuery().getTermQuery().findTermById (
    		   ((Term)this.object).getId(), 
    		   ((Term)this.object).getNamespaceId(),
    		   descriptor);
   }
}
