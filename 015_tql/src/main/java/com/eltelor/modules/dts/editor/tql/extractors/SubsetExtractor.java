/*
 * Fetches the subsets that the subset query service returns for the context's concept, by concept
 * id and namespace id, and renders each subset by its name. A failed fetch prints its stack trace
 * and yields an empty array.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;

public class SubsetExtractor extends ValueAdapter {
    
    public Object[] extractObjects(ConceptContext cctx) {
        try{
            DTSConcept con = cctx.getConcept();            
            Subset [] subsets = 
            DTSAppManager.getQuery().getSubsetQuery().
            fetchConceptSubsets(con.getId(), con.getNamespaceId());
            return subsets;
        } catch(Exception e){e.printStackTrace();}
        return new Subset[0];
    }
    
    /**
     * Expects the Subset objects that extractObjects returns.
     */
    public String[] extractValues(Object[] objs) {
        String[] result = new String[objs.length];
        for (int i = 0; i < objs.length; i++) {
            result[i] = ((Subset)objs[i]).getName();
        }
        return result;
    }
}
