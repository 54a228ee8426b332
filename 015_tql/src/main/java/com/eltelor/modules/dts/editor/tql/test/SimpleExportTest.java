/*
 * Tests the TQL export clause by reading the output lines held in the returned TQLObj. It does not
 * extend AbstractTQLTest, so it repeats the connect, new-TQL and disconnect steps around each
 * test.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.modules.dts.editor.tql.TQL;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SimpleExportTest {

    private static TQL tql;



    
    @Before
    public void start() throws Exception {
      	TQLTestUtils.connect();
      	tql= new TQL();
    }
    
    @After
    public void finish() {
        TQLTestUtils.disconnect();
    }


    @Test
    public void testNoData ()
      throws Exception
    {
        String query= "from [^States of the Union^] with concept equals 'xyzzy' export name, code, id;";
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        // An export with no matching concepts and no header gives zero output lines.
        int size= obj.getOutputLength();
    	Assert.assertTrue("Query produced "+size+" data lines.", size==0);
    } 


    
    @Test
    public void testNoDataWithHeader ()
      throws Exception
    {
        String query= "from [^States of the Union^] with concept equals 'xyzzy' export name, code, id;";
        // The third argument asks for a header line, so an empty result still yields exactly one
        // line.
        TQLObj obj= TQLTestUtils.runQuery(tql,query,true);
        int size= obj.getOutputLength();
    	Assert.assertTrue("Query produced "+size+" lines.", size==1);
    	// Only the first character of the delimiter joins the column titles; with "|" the expected
    	// header would be Concept_Name|Concept_Code|Concept_Id.
    	String delim= tql.getDelimiter().substring(0,1);
    	String header= "Concept_Name"+delim+"Concept_Code"+delim+"Concept_Id";
        System.out.println("Header'"+header+"'");
    	Assert.assertTrue("Query produced header '"+obj.getOutput()[0]+"'.", obj.getOutput()[0].equals(header));
    }

    

    @Test
    public void testName ()
      throws Exception
    {
        String query= "from [^States of the Union^] with concept equals 'North' export name;";
        TQLObj obj= TQLTestUtils.runQuery(tql,query);
        int size= obj.getOutputLength();
    	Assert.assertTrue("Query produced "+size+" lines.", size==1);
    	Assert.assertTrue("Query produced '"+obj.getOutput()[0]+"'.", obj.getOutput()[0].equals("North"));
    }

 
}
