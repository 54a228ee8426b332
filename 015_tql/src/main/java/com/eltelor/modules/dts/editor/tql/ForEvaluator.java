/*
 * Extracts the values of one qualified attribute from concept or term contexts. The constructor
 * hands the attribute, together with the selection descriptors selCASD and selTASD from the
 * superclass, to AttributeSetManager.addAttribute, along with anonymousList. It then builds an
 * extractor for the attribute. evaluate refreshes each context with a descriptor chosen for its
 * namespace before extracting. When anonymousList is non-empty, those descriptors are clones of
 * the selection ones filled with the listed attributes, cached per namespace id, and the last one
 * used is kept for direct reuse.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.ObjectContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;
import com.eltelor.modules.dts.editor.tql.extractors.ExtractorFactory;
import com.eltelor.modules.dts.editor.tql.extractors.ValueExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForEvaluator extends AbstractEvaluator {

	private static final boolean debug = false;

	private QualifiedObject attribute;
	private ValueExtractor extractor;

	
	/**
	 * If this list is still empty after addAttribute, getIterCASD and getIterTASD simply return
	 * the selection descriptors.
	 */
	private List<QualifiedObject> anonymousList;
	private ConceptAttributeSetDescriptor anonymousCASD;
	private TermAttributeSetDescriptor anonymousTASD;
	/**
	 * -1 until the first lookup for a namespace; from then on it holds the namespace id of
	 * anonymousCASD, which acts as a one-entry shortcut ahead of the cache.
	 */
	private int anonymousID;
	private int anonymousTermID;
	/**
	 * Keyed by namespace id, so each namespace's descriptor is cloned and filled at most once per
	 * evaluator.
	 */
	private HashMap<Integer, ConceptAttributeSetDescriptor> anonCASDCache;
	private HashMap<Integer, TermAttributeSetDescriptor> anonTASDCache;


	public ForEvaluator(TQL parent, QualifiedObject qobj, ExtractorFactory factory, Collection coll) throws Exception {
		super(parent, null, factory, coll, false);

		this.attribute = qobj;
	
		anonymousList = new ArrayList<QualifiedObject>();
		anonymousID = -1;
		anonymousTermID = -1;
		anonCASDCache = new HashMap<Integer, ConceptAttributeSetDescriptor>();
		anonTASDCache = new HashMap<Integer, TermAttributeSetDescriptor>();
		AttributeSetManager.addAttribute(attribute, exporter.getAxisName(), selCASD, selTASD, anonymousList);
		extractor = factory.getExtractor(new TQLField(attribute));
	}
	

	Object[] evaluate(ObjectContext ctx) throws Exception {

		// The context is refreshed with its namespace's descriptor before the extractor reads from
		// it.
		refreshContext(ctx);

		// This dispatch uses instanceof while refreshContext uses isConceptContext, so the two
		// must agree for every context.
		if (ctx instanceof ConceptContext) {
			return extractor.extractObjects((ConceptContext)ctx);
		} else {
			return extractor.extractObjects((TermContext)ctx);
		}
	}


	private void refreshContext(ObjectContext octx) throws DTSException {
		if (octx.isConceptContext()) {
			((ConceptContext)octx).refresh(getIterCASD(((ConceptContext)octx).getNamespaceId()));
		} else {
			((TermContext)octx).refresh(getIterTASD(((TermContext)octx).getNamespaceId()));
		}
	}

	
	private ConceptAttributeSetDescriptor getIterCASD(int nsid) {
		// Trace: getIterCASD(5) first clones selCASD, fills it, caches it and sets anonymousID to
		// 5. A repeat call with 5 returns it at once, a call with 7 builds and caches another, and
		// a later call with 5 is served from the cache.
		if (anonymousList.size() == 0) return selCASD;
		if (anonymousID == nsid) return anonymousCASD;
		if (!anonCASDCache.containsKey(nsid)) {
			try {
				anonymousCASD = (ConceptAttributeSetDescriptor)selCASD.clone();
			} catch (Exception e) {
				e.printStackTrace();
				anonymousCASD = new ConceptAttributeSetDescriptor("anon");
			}
			AttributeSetManager.fillAttributes(anonymousList, nsid, anonymousCASD);
			anonCASDCache.put(nsid,  anonymousCASD);
		} else {
			anonymousCASD = anonCASDCache.get(nsid);
		}
		anonymousID = nsid;
		return anonymousCASD;
	}


	public TermAttributeSetDescriptor getIterTASD(int nsid) {
		if (anonymousList.size() == 0) return selTASD;
		// anonymousTermID is kept apart from the anonymousID used by getIterCASD, so concept
		// lookups do not affect which term set is remembered.
		if (anonymousTermID == nsid) return anonymousTASD;
		if (!anonTASDCache.containsKey(nsid)) {
			try {
				anonymousTASD = (TermAttributeSetDescriptor)selTASD.clone();
			} catch (Exception e) {
				e.printStackTrace();
				anonymousTASD = new TermAttributeSetDescriptor("anon");
			}
			AttributeSetManager.fillAttributes(anonymousList, nsid, anonymousTASD);
			anonTASDCache.put(nsid,  anonymousTASD);
		} else {
			anonymousTASD = anonTASDCache.get(nsid);
		}
		anonymousTermID = nsid;
		return anonymousTASD;
	}

}
