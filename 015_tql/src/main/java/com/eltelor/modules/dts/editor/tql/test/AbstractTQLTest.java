/*
 * Base for the TQL JUnit tests: before each test it connects through TQLTestUtils and puts a new
 * TQL in the shared static field, and after each test it disconnects. Subclasses run queries
 * through TQLTestUtils.runQuery and check the returned TQLObj. They set up namespaces, the
 * authority and concepts with the find-or-create helpers, which work through DTSAppManager's query
 * objects. The authority is cached in a static field, so namespaces created here in one run share
 * it.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.AuthorityAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.modules.dts.editor.tql.TQL;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public abstract class AbstractTQLTest {


    /**
     * These names appear both in TQL text built by subclasses and in direct lookups, so both uses
     * must change together.
     */
    protected static String AUTHORITY= "junit-authority";
    protected static String THESAURUS_NAMESPACE= "junit-thesaurus";
    protected static String ONTYLOG_NAMESPACE= "junit-ontylog";
    protected static String EXTENSION_NAMESPACE= "junit-extension";
    
    /**
     * Namespace ids; subclasses pass them as nsid to TQLTestUtils.getNSConcepts to get the counts
     * that query results are checked against.
     */
    protected static int SNOMED_CT_ID= 30;
    protected static int STATES_OF_THE_UNION_ID= 32777;
    protected static int TRIAD_ID= 50;
    


    protected static TQL tql;

    
    /**
     * Filled on first use by getAuthority and kept across tests, so the lookup runs only while it
     * is null.
     */
    protected static Authority junitAuthority= null;
    
    @Before
    public void start() throws Exception {
      	TQLTestUtils.connect();
      	tql= new TQL();
    }
    
    @After
    public void finish() {
        TQLTestUtils.disconnect();
    }

        
    // utility functions
    
    void testResultLength (String query,int expectedSize)
      throws Exception
    {
      // A null result counts as a parse failure; otherwise the size the TQLObj copied from
      // tql.getSize() must equal expectedSize.
      TQLObj obj= TQLTestUtils.runQuery(tql,query);
      Assert.assertTrue("Query did not parse.",obj != null);
      Assert.assertEquals("Incorrect result size",obj.getSize(),expectedSize);

    }
   
   
    Namespace getNamespace (String name)
     	throws Exception
    {
         return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(name);
    }

    boolean deleteNamespace (String name)
    	throws Exception
    {
    	return DTSAppManager.getQuery().getNamespaceQuery().deleteNamespaceByName(name);
    }

    Namespace getCreateThesaurusNamespace (String name)
    	throws Exception
    {
        return getCreateNamespace(name,NamespaceType.THESAURUS,-1);       
    }


    Namespace getCreateOntylogNamespace (String name)
    	throws Exception
    {
        return getCreateNamespace(name,NamespaceType.ONTYLOG,-1);       
    }

    Namespace getCreateExtensionNamespace (String name,int linkedId)
    	throws Exception
    {
        return getCreateNamespace(name,NamespaceType.ONTYLOG_EXTENSION,linkedId);       
    }
  

    /**
     * An existing namespace is returned without checking its type or link. Otherwise one is built
     * under the cached authority, and a negative linkedId picks the constructor without a linked
     * id, as the thesaurus and Ontylog helpers do by passing -1.
     */
    private Namespace getCreateNamespace (String name,NamespaceType type,int linkedId)
    	throws Exception
    {
        Namespace space=getNamespace(name);
        if (space != null) {
            return space;
        }
        Authority auth = getAuthority();
        if (linkedId < 0) {
            space = new Namespace(name, -1, null, auth, type, true, true);
        }
        else {
            space = new Namespace(name, -1, null, auth, type, linkedId,true, true);
         }

        // A false return from addNamespace becomes an exception; on success the namespace is read
        // back with all attributes instead of returning the local object built with id -1.
        if (!DTSAppManager.getQuery().getNamespaceQuery().addNamespace(space)) {
            throw new Exception("Unable to create Namespace '" + name + ".");
        }
        return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(name,
                    NamespaceAttributeSetDescriptor.ALL_ATTRIBUTES);
    }


    
    Authority getAuthority ()
    	throws Exception
    {
        // Looks up first, creates only when nothing is found, then looks up again so the cache
        // holds the stored authority; a failed add throws and leaves the cache null.
        if (junitAuthority==null) {
        	junitAuthority = DTSAppManager.getQuery().getNamespaceQuery().findAuthorityByName(AUTHORITY,
                     AuthorityAttributeSetDescriptor.ALL_ATTRIBUTES);
            if (junitAuthority == null) {
                Authority auth = new Authority(AUTHORITY, -1);
                if (!DTSAppManager.getQuery().getNamespaceQuery().addAuthority(auth)) {
                    throw new Exception("Unable to create JUNIT Authority");
                }
                junitAuthority = DTSAppManager.getQuery().getNamespaceQuery().findAuthorityByName(AUTHORITY,
                         AuthorityAttributeSetDescriptor.ALL_ATTRIBUTES);
            }
        }
        return junitAuthority;
    }
    

    DTSConcept getConcept (String name,int nsid)
    	throws Exception
    {
        return DTSAppManager.getQuery().getSearchQuery().findConceptByName(name,nsid,ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
    }
    
    DTSConcept getCreateConcept (String name,int nsid)
    	throws Exception
    {
        // Only a missing concept is added, with id -1; a null result from addConcept becomes an
        // exception.
        DTSConcept con= getConcept(name,nsid);
        if (con != null) {
            return con;
        }
        con= new DTSConcept(name,-1,null,nsid);        
        con= DTSAppManager.getQuery().getThesaurusQuery().addConcept(con);
        if (con==null) {
            throw new Exception("Unable to create Concept '" + name + ".");
        }
        return con;
    }

    void deleteConcept (String name,int nsid)
    	throws Exception
    {
        DTSConcept con= DTSAppManager.getQuery().getSearchQuery().findConceptByName(name,nsid,
        		ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);        
        // A missing concept is not an error, so tests can call this to clear leftovers before a
        // create.
        if (con != null) {
            if (!DTSAppManager.getQuery().getThesaurusQuery().deleteConcept(con)) {
                throw new Exception ("Unable to delete concept '"+name+"'.");
            }
        }
    }

}
