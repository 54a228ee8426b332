/*
 * Returns the associations of one association type on a concept or term, or the concepts or terms
 * at their far end. The inverse flag chooses incoming associations and the from-end instead of
 * outgoing ones and the to-end. When the type is set and the inherited isAnonymous flag is on,
 * each call re-resolves the type by name in the context's namespace through resetExtractor. That
 * step swaps atype and caches lookups per namespace. A namespace with no such type yields an empty
 * array.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

import java.util.HashMap;

public class AssociationExtractor extends ValueAdapter {
		private boolean inverse;
        /**
         * Maps namespace id to the looked-up type; a null entry records a namespace where the name
         * was not found.
         */
        private HashMap<Integer,AssociationType> assnCache;
        /**
         * Current association type, null when built with the one-argument constructor; it is
         * replaced by its same-named counterpart when a namespace lookup succeeds.
         */
        private AssociationType atype;

		public AssociationExtractor( boolean inv ) {
            assnCache = new HashMap<Integer, AssociationType>();
            atype = null;
            inverse = inv;
        }

		public AssociationExtractor( AssociationType type, boolean inv) {
		    super(type);
            assnCache = new HashMap<Integer, AssociationType>();
			atype = type;
			inverse = inv;
		}
	
		public DTSConcept[] extractConcepts(
			ConceptContext cctx
		) {
			ConceptAssociation[] assns = (ConceptAssociation[])extractObjects(cctx);
			DTSConcept[] cons = new DTSConcept[assns.length];
			for (int i=0;i<assns.length;i++) {
				// The inverse flag that chose incoming associations also picks their from-concept
				// as the result, one concept per association in the same order.
				cons[i] = inverse ?
					assns[i].getFromConcept()
					: assns[i].getToConcept();
			}
			return cons;
		}
		public Term[] extractTerms(
			TermContext cctx
		) {
			TermAssociation[] assns = (TermAssociation[])extractObjects(cctx);
			Term[] terms = new Term[assns.length];
			for (int i=0;i<assns.length;i++) {
				terms[i] = inverse ?
					assns[i].getFromTerm()
					: assns[i].getToTerm();
			}
			return terms;
		}
		public Object[] extractObjects(
			ConceptContext cctx
		) {
			// While iterating over this association attribute, only the current association is
			// returned.
			if( cctx.isIteratingAttribute(atype, "Association") ) {
					return new ConceptAssociation[]{
						(ConceptAssociation)cctx.getIteratingValue()
					};
            }
            // Example: atype is in namespace 1 and the context is in namespace 2. If
            // resetExtractor(2) finds the same name, atype becomes that type and the check below
            // passes. If it is not found, atype stays in namespace 1 while attrNSId is 2, so this
            // call and later ones from namespace 2 return empty without a new lookup.
            if( atype!=null && isAnonymous ) {
                if(cctx.getNamespaceId() == atype.getNamespaceId()) {
                    attrNSId = cctx.getNamespaceId();
                } else if( cctx.getNamespaceId() != attrNSId ) {
                    resetExtractor(cctx.getNamespaceId());
                }
                if( attrNSId != atype.getNamespaceId() ) 
                    return new ConceptAssociation[0];
            }
			return cctx.getAssociations(atype,inverse);
		}
		public Object[] extractObjects(
			TermContext tctx
		) {
			if (tctx.isIteratingAttribute(atype, "Association")) {
                return new TermAssociation[]{
                    (TermAssociation)tctx.getIteratingValue()
                };
            }
			// Uses the same namespace resolution as the concept overload.
			if( atype!=null && isAnonymous ) {
                if(tctx.getNamespaceId() == atype.getNamespaceId()) {
                    attrNSId = tctx.getNamespaceId();
                } else if( tctx.getNamespaceId() != attrNSId ) {
                    resetExtractor(tctx.getNamespaceId());
                }
                if( attrNSId != atype.getNamespaceId() ) 
                    return new TermAssociation[0];
            }
			return tctx.getAssociations(atype,inverse);
		}
		public String[] extractValues( Object[] objs ) {
			String[] results = new String[objs.length];
			// Each element is checked on its own, so a mixed array of concept and term
			// associations maps each element to the name at the chosen end.
			for (int i=0; i<objs.length; i++)
                if( objs[i] instanceof ConceptAssociation )
				    results[i] = 
                        (inverse ? ((ConceptAssociation)objs[i]).getFromConcept() 
                        : ((ConceptAssociation)objs[i]).getToConcept()
                        ).getName();
                else
                    results[i] =
                        (inverse ? ((TermAssociation)objs[i]).getFromTerm()
                        : ((TermAssociation)objs[i]).getToTerm()
                        ).getName();
			return results;
		}
        private void resetExtractor(int id) {
            try {
                AssociationType type;
                // Results are cached, nulls too, so a namespace is queried once unless the query
                // throws.
                if(!assnCache.containsKey(id)) {
                    type = 
                        DTSAppManager.getQuery().getAssociationQuery().
                        findAssociationTypeByName(atype.getName(),id);
                    assnCache.put(id,type);
                } else
                    type = assnCache.get(id);
                // Set before the null check, so a failed lookup still marks the namespace as seen;
                // the caller's namespace check then returns empty.
                attrNSId = id;
                if( type != null )
                    atype = type;
            } catch( Exception e ) {
                // On an exception neither attrNSId nor atype changes and nothing is cached, so the
                // next call from that namespace looks up again.
                e.printStackTrace();
            }
        }
}
