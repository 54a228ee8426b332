/*
 * Turns a concept or term context into Synonym associations, then into names: the term side, or
 * the concept side when inverse is set. A synonym type with a negative namespace id counts as
 * anonymous. For such a type, it is looked up again by name in each new context namespace, and the
 * answer is cached per namespace id. A context that is already iterating a Synonym attribute of
 * this type yields just that value.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

import java.util.HashMap;

public class SynonymExtractor extends ValueAdapter {
	/**
	 * Lookups keyed by namespace id; a null answer is cached too, so a namespace without the type
	 * is not queried again.
	 */
	private HashMap<Integer, AssociationType> synCache = new HashMap<Integer, AssociationType>();
	private AssociationType stype;
	/**
	 * Picks which end of the synonym becomes the value: the concept name when true, the term name
	 * when false.
	 */
	private boolean inverse;

	/**
	 * With no type, isAnonymous stays false and stype stays null, so namespace switching is
	 * skipped and getSynonyms receives null.
	 */
	public SynonymExtractor(boolean inv) {
		stype = null;
		inverse = inv;
	}

	public SynonymExtractor(AssociationType type, boolean inv) {
		super(type);
		stype = type;
		inverse = inv;
	}

	public Object[] extractObjects(ConceptContext cctx) {
		if(cctx.isIteratingAttribute(stype, "Synonym")) {
			return new Synonym[] { (Synonym)cctx.getIteratingValue() };
		} else if(stype != null && isAnonymous) {
			// In the type's own namespace, just record it; elsewhere, re-resolve only when the
			// namespace differs from the last one resolved. Example: with stype in namespace 5, a
			// context in 5 sets attrNSId to 5, and a context in 7 calls resetExtractor(7).
			if(cctx.getNamespaceId() == stype.getNamespaceId())
				attrNSId = cctx.getNamespaceId();
			else if(cctx.getNamespaceId() != attrNSId)
				resetExtractor(cctx.getNamespaceId());
			// When the lookup found nothing, attrNSId has moved but stype has not, so the mismatch
			// returns an empty array.
			if(attrNSId != stype.getNamespaceId())
				return new Synonym[0];
		}
		return cctx.getSynonyms(stype);
	}

	/**
	 * Same steps as the concept form, applied to a term context.
	 */
	public Object[] extractObjects(TermContext tctx) {
		if(tctx.isIteratingAttribute(stype, "Synonym")) {
			return new Synonym[] { (Synonym)tctx.getIteratingValue() };
		} else if(stype != null && isAnonymous) {
			if(tctx.getNamespaceId() == stype.getNamespaceId())
				attrNSId = tctx.getNamespaceId();
			else if(tctx.getNamespaceId() != attrNSId)
				resetExtractor(tctx.getNamespaceId());
			if(attrNSId != stype.getNamespaceId())
				return new Synonym[0];
		}
		return tctx.getSynonyms(stype);
	}

	/**
	 * Each element must be a Synonym, as extractObjects returns.
	 */
	public String[] extractValues(Object[] objs) {
		String[] results = new String[objs.length];
		for(int i = 0; i < objs.length; i++)
			results[i] = inverse ?
					((Synonym)objs[i]).getConcept().getName() :
					((Synonym)objs[i]).getTerm().getName();
		return results;
	}
	
	/**
	 * Looks up a type with stype's name in namespace id and caches the answer. A found type
	 * replaces stype, and attrNSId becomes id unless the lookup throws.
	 */
	private void resetExtractor(int id) {
		try {
			AssociationType type;
			if(!synCache.containsKey(id)) {
				type = DTSAppManager.getQuery().getAssociationQuery().findAssociationTypeByName(stype.getName(), id);
				synCache.put(id, type);
			} else {
				type = synCache.get(id);
			}
			attrNSId = id;
			if(type != null)
				stype = type;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
