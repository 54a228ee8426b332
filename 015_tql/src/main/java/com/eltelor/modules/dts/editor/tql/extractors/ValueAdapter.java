/*
 * Base for the extractors. The object, concept and term methods default to empty arrays, and the
 * context forms of extractValues chain extractObjects into extractValues(Object[]), so a subclass
 * usually overrides those two. It also keeps the namespace state used for anonymous types and
 * offers helpers that fetch concepts again with a given attribute descriptor.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public abstract class ValueAdapter implements ValueExtractor {
	/**
	 * True when the object passed to the constructor has a negative namespace id; subclasses then
	 * resolve per namespace.
	 */
	protected boolean isAnonymous;
	/**
	 * Namespace of the current attribute type, -1 when no object was given.
	 */
	protected int attrNSId = -1;

	ValueAdapter() {
		isAnonymous = false;
	}

	ValueAdapter(DTSObject obj) {
		attrNSId = obj.getNamespaceId();
		isAnonymous = attrNSId < 0;
	}

	/**
	 * Subclass overrides of either step are picked up by dynamic dispatch.
	 */
	public String[] extractValues(ConceptContext cctx) {
		return extractValues(extractObjects(cctx));
	}

	public String[] extractValues(TermContext tctx) {
		return extractValues(extractObjects(tctx));
	}
	
	/**
	 * Default mapping through toString; a null element throws NullPointerException.
	 */
	public String[] extractValues(Object[] objs) {
		String[] result = new String[objs.length];
		for(int i = 0; i < objs.length; i++)
			result[i] = objs[i].toString();
		return result;
	}
	
	public DTSConcept[] extractConcepts(ConceptContext cctx) {
		return new DTSConcept[0];
	}
	
	public Term[] extractTerms(TermContext tctx) {
		return new Term[0];
	}
	
	public Object[] extractObjects(ConceptContext cctx) {
		return new Object[0];
	}


	public Object[] extractObjects(TermContext tctx) {
		return new Object[0];
	}
	
	/**
	 * Ids and namespace ids go in parallel arrays in the same order as cons. On a DTSException the
	 * result is an all-null array as long as cons, so callers get null entries.
	 */
	protected DTSConcept[] fillConceptsWithAttributes(DTSConcept[] cons, ConceptAttributeSetDescriptor casd) {
		DTSConcept[] res = new DTSConcept[cons.length];
		int[] ids = new int[cons.length];
		int[] spaceIds = new int[cons.length];
		try {
			for(int i = 0; i < cons.length; i++) {
				ids[i] = cons[i].getId();
				spaceIds[i] = cons[i].getNamespaceId();
			}

			res = DTSAppManager.getQuery().getSearchQuery().findConceptsById(ids, spaceIds, casd);
		} catch(DTSException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Falls back to the given concept unchanged when the lookup throws a DTSException.
	 */
	protected DTSConcept fillConceptWithAttributes(DTSConcept con, ConceptAttributeSetDescriptor casd) {
		try {
			return DTSAppManager.getQuery().getSearchQuery().findConceptById(
					con.getId(), con.getNamespaceId(), casd);
		} catch(DTSException e) {
			e.printStackTrace();
		}
		return con;
	}
}
