/*
 * Checks that TQL name filters on the States of the Union namespace return as many concepts as
 * TQLTestUtils.getNSConcepts finds for the pattern "North*". The equals operator takes the
 * wildcard form and matches takes the regular expression North.*. Both the concept and name
 * keywords are expected to give the same count.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.dts.client.concept.DTSConcept;

import org.junit.Assert;
import org.junit.Test;

public class SimpleSelectTest extends AbstractTQLTest {

    @Test
    public void testGetConceptEquals ()
      throws Exception
    {
    	DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"North*");
        // Here * is a wildcard inside an equals test, counted against the same pattern passed to
        // getNSConcepts.
        String query= "from [^States of the Union^] with concept equals 'North*';";
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
        
    } 


    @Test
    public void testGetConceptMatching ()
      throws Exception
    {
    	DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"North*");
        // matches uses regex syntax, so .* stands where equals uses *; the expected count still
        // comes from the "North*" lookup.
        String query= "from [^States of the Union^] with concept matches 'North.*';";
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }    

    @Test
    public void testGetNameEquals ()
      throws Exception
    {
    	DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"North*");
        String query= "from [^States of the Union^] with name equals 'North*';";
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }     

    @Test
    public void testGetNameMatching ()
      throws Exception
    {
    	DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"North*");
        String query= "from [^States of the Union^] with name matches 'North.*';";
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }   


 
}
