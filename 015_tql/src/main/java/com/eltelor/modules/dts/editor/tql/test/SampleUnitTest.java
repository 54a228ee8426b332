/*
 * Holds one JUnit test that writes a debug line through a log4j logger named by the class's simple
 * name, then asserts on a local boolean.
 */
package com.eltelor.modules.dts.editor.tql.test;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class SampleUnitTest {

    protected static final Logger logger =  LogManager.getLogger(SampleUnitTest.class.getSimpleName());

    
    @Test
    public void sampleTest () {
        logger.debug("Request XML: \n");
        boolean result=false;
        Assert.assertTrue(result);
    }

}
