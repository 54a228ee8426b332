/*
 * Lists the qualifiers of one qualifier type that sit on a concept's or term's associations of one
 * association type, and renders them as their values. Each extractObjects overload gathers
 * associations and passes them to extractQualifiers for filtering. It takes either the single
 * association being iterated, or the context's associations after re-resolving atype per namespace
 * in the way AssociationExtractor does. resetExtractor swaps atype for the same-named type of the
 * context's namespace and caches each lookup.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.QualifiedAssociation;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

import java.util.HashMap;

public class AssociationQualifierExtractor extends ValueAdapter {
	AssociationType atype;
	/**
	 * Compared with equals against each fetched qualifier's type; it is not re-resolved by
	 * namespace.
	 */
	QualifierType qtype;
	boolean inverse;
    /**
     * Maps namespace id to the looked-up association type, with null for names not found in that
     * namespace.
     */
    private HashMap<Integer,AssociationType> assnCache;


	public AssociationQualifierExtractor( 
			AssociationType type, 
			QualifierType qtype, 
			boolean inv
	) {
		super(type);
        assnCache = new HashMap<Integer, AssociationType>();
		atype = type;
		this.qtype = qtype;
		inverse = inv;
	}
	
	
	public Object[] extractObjects(
        ConceptContext cctx
	) {
		ConceptAssociation[] assns;
		// While iterating over this association attribute, only the current association's
		// qualifiers are read.
		if( cctx.isIteratingAttribute(atype, "Association") ) {
            assns = new ConceptAssociation[]{
                (ConceptAssociation)cctx.getIteratingValue()
            };
        } else {
    		if( atype!=null && isAnonymous ) {
                if(cctx.getNamespaceId() == atype.getNamespaceId()) {
                    attrNSId = cctx.getNamespaceId();
                } else if( cctx.getNamespaceId() != attrNSId ) {
                    resetExtractor(cctx.getNamespaceId());
                }
                // A namespace without the type gives no qualifiers, returned as an empty
                // DTSQualifier array.
                if( attrNSId != atype.getNamespaceId() ) 
                    return new DTSQualifier[0];
            }
            assns = cctx.getAssociations(atype,inverse);
        }
        return extractQualifiers(assns);
	}
    /**
     * Makes two passes over the same qualifiers: the first counts matches so the array has the
     * exact size, and the second fills it in association order. Example: two associations carrying
     * qualifier types A,B and A, with qtype A, give a count of 2 and an array holding both A
     * qualifiers.
     */
    private Object[] extractQualifiers( QualifiedAssociation[] assns ) {
		int cnt=0;
		for (int i=0; i<assns.length; i++) {
            DTSQualifier[] quals = assns[i].getFetchedQualifiers();
            for( int j=0; j<quals.length; j++ ) {
				if( quals[j].getQualifierType().equals(qtype) )
					cnt++;
			}
		}
		DTSQualifier[] result = new DTSQualifier[cnt];
		cnt=0;
		for (int i=0; i<assns.length; i++) {
            DTSQualifier[] quals = assns[i].getFetchedQualifiers();
			for( int j=0; j<quals.length; j++ ) {
				if( quals[j].getQualifierType().equals(qtype) )
					result[cnt++] = quals[j];
			}
		}
		return result;
    }
	public Object[] extractObjects(
        TermContext tctx
	) {
		TermAssociation[] assns;
		if( tctx.isIteratingAttribute(atype, "Association") ) {
            assns = new TermAssociation[]{
                (TermAssociation)tctx.getIteratingValue()
            };
        } else {
	    	if( atype!=null && isAnonymous ) {
                if(tctx.getNamespaceId() == atype.getNamespaceId()) {
                    attrNSId = tctx.getNamespaceId();
                } else if( tctx.getNamespaceId() != attrNSId ) {
                    resetExtractor(tctx.getNamespaceId());
                }
                if( attrNSId != atype.getNamespaceId() ) 
                    return new DTSQualifier[0];
            }
            assns = tctx.getAssociations(atype,inverse);
        }
        return extractQualifiers(assns);
	}
	/**
	 * Each object must be a DTSQualifier; its value string is the output.
	 */
	public String[] extractValues( Object[] objs ) {
		String[] results = new String[objs.length];
		for (int i=0; i<objs.length; i++)
			results[i] = ((DTSQualifier)objs[i]).getValue();
		return results;
	}
    private void resetExtractor(int id) {
        try {
            AssociationType type;
            // Null results are cached too, so a missing name is looked up once per namespace.
            if(!assnCache.containsKey(id)) {
                type = 
                    DTSAppManager.getQuery().getAssociationQuery().
                    findAssociationTypeByName(atype.getName(),id);
                assnCache.put(id,type);
            } else
                type = assnCache.get(id);
            // Recorded even when the type is missing, so callers see attrNSId differ from atype's
            // namespace and return empty.
            attrNSId = id;
            if( type != null )
                atype = type;
        } catch( Exception e ) {
            // On an exception nothing is cached and attrNSId is unchanged, so the next call from
            // that namespace tries again.
            e.printStackTrace();
        }
    }
}
