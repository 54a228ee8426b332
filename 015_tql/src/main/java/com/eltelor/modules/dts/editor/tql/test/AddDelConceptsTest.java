/*
 * Tests the TQL create_concepts and delete_concepts statements against the JUnit thesaurus
 * namespace. The base-class helpers set up the state, and a direct concept lookup by name and
 * namespace id checks the outcome.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Namespace;

import org.junit.Assert;
import org.junit.Test;

public class AddDelConceptsTest extends AbstractTQLTest {

    private String CONCEPT1= "JUnitConcept1";
    private String CONCEPT2= "JUnitConcept2";
    private String CONCEPT3= "JUnitConcept3";
    private String CONCEPT4= "JUnitConcept4";
    


    @Test
    public void addThesaurusConcept()
      throws Exception
    {
        Namespace space= getCreateThesaurusNamespace(THESAURUS_NAMESPACE);
        // Removing the concept first means the create query, not an earlier run, must bring it
        // into being.
        deleteConcept(CONCEPT1,space.getId());
        String query= "from [^"+THESAURUS_NAMESPACE+"^] create_concepts ^"+CONCEPT1+"^;";
        
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        
        // Reruns setup, which connects again and replaces tql, before checking for the concept by
        // name in the namespace's id.
        start();
        DTSConcept con= getConcept(CONCEPT1,space.getId());
        Assert.assertTrue("Thesaurus Concept was not created",con!=null);
        Assert.assertTrue("Incorrect Thesaurus Concept Name",con.getName().equals(CONCEPT1));
        
       
    }

    @Test
    public void deleteThesaurusConcept()
      throws Exception
    {
        Namespace space= getCreateThesaurusNamespace(THESAURUS_NAMESPACE);
        // Ensures the concept exists so the delete query has something to remove.
        DTSConcept con= getCreateConcept(CONCEPT1,space.getId());
        
        String query= "from [^"+THESAURUS_NAMESPACE+"^] delete_concepts ^"+CONCEPT1+"^;";
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        
        start();
        con= getConcept(CONCEPT1,space.getId());
        Assert.assertTrue("Thesaurus Concept was not deleted",con==null);
         
    }

}
