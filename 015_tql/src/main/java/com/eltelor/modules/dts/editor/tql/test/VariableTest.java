/*
 * JUnit tests for the TQL instance inherited from AbstractTQLTest. Most tests pass a value to a
 * setter and read it back through the matching getter. testAxisObject needs a live namespace,
 * STATES_OF_THE_UNION_ID, to resolve an axis name. testDelimiter fixes the rules for combining
 * field and group delimiters.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

import org.junit.Assert;
import org.junit.Test;

public class VariableTest
    extends AbstractTQLTest
{
  
  @Test
  public void testAppend()
  {
    // Each boolean option is set to true and then to false, so a getter that always returns one
    // constant fails one of the two asserts.
    tql.setAppend(true);
    boolean append=tql.getAppend();
    Assert.assertTrue("Did not return Append true.",append);
    tql.setAppend(false);
    append=tql.getAppend();
    Assert.assertTrue("Did not return Append false.",!append);
  }
  @Test
  public void testAxisName()
  {
    tql.setAxisName("AxisName");
    String name=tql.getAxisName();
    Assert.assertEquals("Returned AxisName='"+name+".","AxisName",name);
  }

  @Test
  public void testAxisObject()
      throws Exception
  {
    // getAxisObject resolves the name set here within the given namespace. The returned object
    // keeps the plain name and namespace id, while the QualifiedObject's own name adds the
    // namespace name in brackets, as in "Parent Of[States of the Union]".
    tql.setAxisName("Parent Of");
    QualifiedObject qo = tql.getAxisObject(STATES_OF_THE_UNION_ID);
    Assert.assertEquals("Name of ^Parent Of[States of the Union]^ returned '"+
                        qo.getObject().getName()+"'.",
                        "Parent Of",qo.getObject().getName());
    Assert.assertEquals("^Parent Of[States of the Union]^ returned nsid '"+
                        qo.getObject().getNamespaceId()+"'.",
                        STATES_OF_THE_UNION_ID,qo.getObject().getNamespaceId());
    
    Assert.assertEquals("^Parent Of[States of the Union]^ returned '"+
                        qo.getObject().getNamespaceId()+"'.",
                        "Parent Of[States of the Union]",qo.getName());
  }
  
  @Test
  public void testDateFormat()
  {
    tql.setDateFormat("DateFormat");
    String name=tql.getDateFormat();
    Assert.assertEquals("Returned DateFormat='"+name+".","DateFormat",name);
  }

  @Test
  public void testDelimiter()
  {
    // The default combines "|" for fields with ":" for groups.
    String name=tql.getDefaultDelimiter();
    Assert.assertEquals("Returned Default Delimiter='"+name+".","|:",name);
    // A one-character delimiter replaces only the field part, so "F" reads back as "F:".
    tql.setDelimiter("F");
    name=tql.getDelimiter();
    Assert.assertEquals("Returned Delimiter from Field set='"+name+".","F:",name);
    // A two-character value sets both parts, so "FG" reads back unchanged.
    tql.setDelimiter("FG");
    name=tql.getDelimiter();
    Assert.assertEquals("Returned Delimiter='"+name+".","FG",name);

    // An empty string restores the default "|:".
    tql.setDelimiter("");
    name=tql.getDelimiter();
    Assert.assertEquals("Returned default Delimiter='"+name+".","|:",name);
  }

  @Test
  public void testHeader()
  {
    tql.setHeader(true);
    boolean header=tql.getHeader();
    Assert.assertTrue("Did not return Header true.",header);
    tql.setHeader(false);
    header=tql.getHeader();
    Assert.assertTrue("Did not return Header false.",!header);
  }
  @Test
  public void testLimit()
  {
    tql.setLimit(100);
    int limit = tql.getLimit();
    // The int limit widens to long, so this uses the assertEquals(String, long, long) overload and
    // compares it with 100L.
    Assert.assertEquals("Did not return Limit as '100'.",limit,100L);
  }

  @Test
  public void testPruneTerms()
  {
    tql.setPruneTerms(true);
    boolean pruneTerms=tql.getPruneTerms();
    Assert.assertTrue("Did not return PruneTerms true.",pruneTerms);
    tql.setPruneTerms(false);
    pruneTerms=tql.getPruneTerms();
    Assert.assertTrue("Did not return PruneTerms false.",!pruneTerms);

  }

  @Test
  public void testRetainHead()
  {
    tql.setRetainHead(true);
    boolean retainHead=tql.getRetainHead();
    Assert.assertTrue("Did not return RetainHead true.",retainHead);
    tql.setRetainHead(false);
    retainHead=tql.getRetainHead();
    Assert.assertTrue("Did not return RetainHead false.",!retainHead);
  }
  
  @Test
  public void testTimeFormat()
  {
    tql.setTimeFormat("TimeFormat");
    String name=tql.getTimeFormat();
    Assert.assertEquals("Returned TimeFormat='"+name+".","TimeFormat",name);
  }
  @Test
  public void testTypeDefs() {
    tql.setTypeDefs(true);
    boolean typeDefs=tql.getTypeDefs();
    Assert.assertTrue("Did not return TypeDefs true.",typeDefs);
    tql.setTypeDefs(false);
    typeDefs=tql.getTypeDefs();
    Assert.assertTrue("Did not return TypeDefs false.",!typeDefs);
  }

  @Test
  public void testUnique()
  {
    tql.setUnique(true);
    boolean unique=tql.getUnique();
    Assert.assertTrue("Did not return Unique true.",unique);
    tql.setUnique(false);
    unique=tql.getUnique();
    Assert.assertTrue("Did not return Unique false.",!unique);
  }

}
