/*
 * Checks that a TQL from clause returns as many concepts as TQLTestUtils.getNSConcepts finds for
 * the same namespace with the pattern "*". Each test takes the expected count first, then runs the
 * query and compares the TQLObj size to it. The tests vary the status filter, add a version or
 * date qualifier, or switch the namespace.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.DTSConcept;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class SimpleCollectionTest extends AbstractTQLTest {


    @Test
    public void testGetAllActiveThesaurusConcepts()
      throws Exception
    {
        DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"*");
        String query="from [^States of the Union^];";
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        
    	// With no /status the count is compared to the two-argument getNSConcepts form, the same
    	// one used for /status='active', so an unqualified from is expected to mean active
    	// concepts.
    	Assert.assertEquals("Query size ='",obj.getSize(),cons.length);

    }

    @Test
    public void testGetAllActiveThesaurusConcepts1()
      throws Exception
    {
        DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"*");
        String query="from/status='active' [^States of the Union^];";        
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        
    	Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }


    @Test
    public void testGetAllInactiveThesaurusConcepts()
      throws Exception
    {
        // Status filters map to ItemStatus values: 'inactive' to INACTIVE, and 'all', in the next
        // test, to a null status.
        DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"*",ItemStatus.INACTIVE);
        String query="from/status='inactive' [^States of the Union^];";        
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        
    	Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }



    @Test
    public void testGetAllThesaurusConcepts()
      throws Exception
    {
        DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"*",null);
        String query="from/status='all' [^States of the Union^];";        
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        
    	Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }



    @Test
    public void testGetAllActiveThesaurusConceptsForVersion()
      throws Exception
    {
        // The version string yields a date, and the concepts active at that date are the expected
        // set for both the :'version' and the #'date' query forms.
        Date date= TQLTestUtils.getDateForNSVersion(STATES_OF_THE_UNION_ID,"1790.01");
        DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"*",ItemStatus.ACTIVE,date);
        String query="from [^States of the Union^:'1790.01'];";        
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        
    	Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }
    

    
    @Test
    public void testGetAllActiveThesaurusConceptsForDate()
      throws Exception
    {
        Date date= TQLTestUtils.getDateForNSVersion(STATES_OF_THE_UNION_ID,"1790.01");
        DTSConcept[] cons= TQLTestUtils.getNSConcepts(STATES_OF_THE_UNION_ID,"*",ItemStatus.ACTIVE,date);
        // The # form takes a date literal instead of a version; it must give the same count as
        // version 1790.01.
        String query="from [^States of the Union^#'4.Jul.1790'];";        
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        Assert.assertTrue("Query did not parse.",obj != null);
        
    	Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }
    

    @Test
    public void testGetAllActiveOntylogConcepts()
    	throws Exception
    {
    	// Same count check on the Triad namespace, using TRIAD_ID for the expected count.
    	DTSConcept[] cons= TQLTestUtils.getNSConcepts(TRIAD_ID,"*");
    	String query="from [^Triad^];";
    	
    	TQLObj obj= TQLTestUtils.runQuery(tql,query);
    	Assert.assertTrue("Query did not parse.",obj != null);    
    	Assert.assertEquals("Query size ='",obj.getSize(),cons.length);
    }


}
