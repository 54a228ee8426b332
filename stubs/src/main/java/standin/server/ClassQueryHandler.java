// Stand-in for the terminology server (not available here): answers ClassQuery calls (subsumption in the inferred hierarchy).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;

import java.util.ArrayList;
import java.util.List;

public class ClassQueryHandler extends Handler {

	public ClassQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	/** Whether sub lies below sup in the inferred hierarchy. */
	public boolean isSubConcept(OntylogConcept sub, OntylogConcept sup) throws DTSException {
		return kb.ancestors(kb.require(sub)).contains(kb.require(sup));
	}

	/** All concepts below the concept. */
	public OntylogConcept[] getSubConcepts(OntylogConcept c, ConceptAttributeSetDescriptor d) throws DTSException {
		List<OntylogConcept> l = new ArrayList<OntylogConcept>();
		for (KnowledgeBase.Item i : kb.descendants(kb.require(c))) {
			DTSConcept x = kb.copy(i, d);
			if (x instanceof OntylogConcept) {
				l.add((OntylogConcept) x);
			}
		}
		return l.toArray(new OntylogConcept[l.size()]);
	}
}
