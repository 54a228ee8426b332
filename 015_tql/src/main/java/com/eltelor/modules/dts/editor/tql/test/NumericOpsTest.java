/*
 * Checks result counts of TQL numeric comparisons on the Admitted property of the States of the
 * Union namespace, using testResultLength with fixed expected sizes.
 */
package com.eltelor.modules.dts.editor.tql.test;

import org.junit.Test;

public class NumericOpsTest extends AbstractTQLTest {


    
    @Test
    public void testEquals()
      throws Exception
    {
        testResultLength("from [^States of the Union^] with Admitted = 1912;",2);
    }

    
    @Test
    public void testNotEquals()
      throws Exception
    {
        // The expected counts agree with a total of 50: equal 2 plus not-equal 48, greater 2 plus
        // less-or-equal 48, and greater-or-equal 4 as equal plus greater.
        testResultLength("from [^States of the Union^] with Admitted <> 1912;",48);
    }

    

    @Test
    public void testGreaterThan()
      throws Exception
    {
        testResultLength("from [^States of the Union^] with Admitted > 1912;",2);
    }

    
    @Test
    public void testGreaterEquals()
      throws Exception
    {
        testResultLength("from [^States of the Union^] with Admitted >= 1912;",4);
    }


    @Test
    public void testLess()
      throws Exception
    {
        testResultLength("from [^States of the Union^] with Admitted < 1800;",16);
    }

    
    @Test
    public void testLessEquals()
      throws Exception
    {
        testResultLength("from [^States of the Union^] with Admitted <= 1912;",48);
    }

    
    
    @Test
    public void testRange()
      throws Exception
    {
        // The range form is low:high; 29 in range plus 21 not in range also gives 50.
        testResultLength("from [^States of the Union^] with Admitted IN_RANGE 1800:1900;",29);
    }

    
    @Test
    public void testNotInRange()
      throws Exception
    {
        testResultLength("from [^States of the Union^] with Admitted NOT_IN_RANGE 1800:1900;",21);
    }

   

}
