/*
 * Tests TQL create and delete statements for thesaurus, Ontylog and Ontylog-extension namespaces,
 * each in its own JUnit method. A create test first removes any namespace of that name directly,
 * then runs the query. It calls start() again and looks the namespace up to check that it exists
 * with the expected type. A delete test runs its query without creating the namespace first and
 * checks only that the name no longer resolves. Every test pauses two seconds before the query and
 * again at its end.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;

import org.junit.Assert;
import org.junit.Test;

public class AddDellNSTest extends AbstractTQLTest {

    
  
    
    @Test
    public void testCreateNoType()
      throws Exception
    {
        String name= THESAURUS_NAMESPACE;
        // Create syntax is [^name^:'authority'] with an optional ':'type' part and, for
        // extensions, a further ':'linked namespace' part; with no type the namespace is expected
        // to be a thesaurus.
        String query= "create [^"+name+"^:'"+AUTHORITY+"'];";
        deleteNamespace(name);
        Thread.sleep(2000);
        TQLTestUtils.runQuery(tql, query);
        // Runs setup again, which connects through TQLTestUtils and replaces tql, before the
        // lookup.
        start();
        Namespace space= getNamespace(name);
        Assert.assertTrue("Namespace '"+name+" was not created",space!=null);
        Assert.assertTrue("Namespace '"+name+"' has type '"+space.getNamespaceType()+"' not 'Thesaurus'.",
                   space.getNamespaceType()==NamespaceType.THESAURUS);
 
        Thread.sleep(2000);
    }


    @Test
    public void testDeleteNoType()
      throws Exception
    {
        String name= THESAURUS_NAMESPACE;
        // The namespace is not created here, so the assertion holds whether the query removed it
        // or it was already absent.
        String query= "delete [^"+name+"^];";
        Thread.sleep(2000);
        TQLTestUtils.runQuery(tql, query);
        start();
        Namespace space= getNamespace(name);
        Assert.assertTrue("Namespace '"+name+"' exists after delete",space==null);
        Thread.sleep(2000);
    }



    @Test
    public void testCreateThesaurus()
      throws Exception
    {
        String name= THESAURUS_NAMESPACE;
        String query= "create [^"+name+"^:'"+AUTHORITY+"':'thesaurus'];";
        deleteNamespace(name);
        Thread.sleep(2000);
        TQLTestUtils.runQuery(tql, query);
        start();
        Namespace space= getNamespace(name);
        Assert.assertTrue("Namespace '"+name+" was not created",space!=null);
        Assert.assertTrue("Namespace '"+name+"' has type '"+space.getNamespaceType()+"' not 'Thesaurus'.",
                   space.getNamespaceType()==NamespaceType.THESAURUS);
 
        Thread.sleep(2000);
    }

    @Test
    public void testDeleteThesaurus()
      throws Exception
    {
        String name= THESAURUS_NAMESPACE;
        String query= "delete [^"+name+"^];";
        Thread.sleep(2000);
        TQLTestUtils.runQuery(tql, query);
        start();
        Namespace space= getNamespace(name);
        Assert.assertTrue("Namespace '"+name+"' exists after delete",space==null);
        Thread.sleep(2000);
    }
    

    @Test
    public void testCreateOntylog()
      throws Exception
    {
        String name= ONTYLOG_NAMESPACE;
        // The type is given as a quoted lowercase name: 'ontylog' here, and 'thesaurus' or
        // 'ontylog_extension' in the other create tests.
        String query= "create [^"+name+"^:'"+AUTHORITY+"':'ontylog'];";
        deleteNamespace(name);
        Thread.sleep(2000);
        TQLTestUtils.runQuery(tql, query);
        start();
        Namespace space= getNamespace(name);
        Assert.assertTrue("Namespace '"+name+" was not created",space!=null);
        Assert.assertTrue("Namespace '"+name+"' has type '"+space.getNamespaceType()+"' not 'Ontylog'.",
                   space.getNamespaceType()==NamespaceType.ONTYLOG);
 
        Thread.sleep(2000);
    }


    @Test
    public void testDeleteOntylog()
      throws Exception
    {
        String name= ONTYLOG_NAMESPACE;
        String query= "delete [^"+name+"^];";
        Thread.sleep(2000);
        TQLTestUtils.runQuery(tql, query);
        start();
        Namespace space= getNamespace(name);
        Assert.assertTrue("Namespace '"+name+"' exists after delete",space==null);
        Thread.sleep(2000);
    }

    
    
    
    @Test
    public void testCreateExtension()
      throws Exception
    {
        String name= EXTENSION_NAMESPACE;
        // The fourth part names the namespace the extension is linked to; the test checks only the
        // type, not the link.
        String query= "create [^"+name+"^:'"+AUTHORITY+"':'ontylog_extension':'SNOMED CT'];";
        deleteNamespace(name);
        Thread.sleep(2000);
        TQLTestUtils.runQuery(tql, query);
        start();
        Namespace space= getNamespace(name);
        Assert.assertTrue("Namespace '"+name+" was not created",space!=null);
        Assert.assertTrue("Namespace '"+name+"' has type '"+space.getNamespaceType()+"' not 'ontylog_extension'.",
                   space.getNamespaceType()==NamespaceType.ONTYLOG_EXTENSION);
 
        Thread.sleep(2000);
    }



    
    @Test
    public void testDeleteExtension()
      throws Exception
    {
        String name= EXTENSION_NAMESPACE;
        String query= "delete [^"+name+"^];";
        Thread.sleep(2000);
        TQLTestUtils.runQuery(tql, query);
        start();
        Namespace space= getNamespace(name);
        Assert.assertTrue("Namespace '"+name+"' exists after delete",space==null);
        Thread.sleep(2000);
    }
 


}
