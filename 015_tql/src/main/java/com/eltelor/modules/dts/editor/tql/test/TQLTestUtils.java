/*
 * Static helpers shared by the TQL tests. connect() builds a server connection from fixed local
 * settings and installs it on the query object from DTSAppManager, which every lookup here then
 * goes through, so it must run before them; disconnect() closes the connection through
 * getDtsQuery(). runQuery captures a TQL run's export text in memory and wraps it in a TQLObj. The
 * getNSConcepts and getNSTerms overloads default to ACTIVE status and a null snapshot date before
 * running a name-pattern search in one namespace.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.apelonserver.client.EltelorException;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.VersionAttributeSetDescriptor;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermSearchOptions;
import com.eltelor.modules.dts.editor.tql.TQL;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class TQLTestUtils {

  /**
   * When true, each successful runQuery prints its TQLObj to standard output.
   */
  private static boolean debug=true;

  static void connect() throws EltelorException
  {
    String dtsUser="dtsadminuser";
    String dtsPass="<dts-password>";
    String dtsInstance="dtsjboss";
    String dtsHost="localhost";
    int dtsPort = 7447;
    ServerConnectionEJB conn = getConnection(dtsHost,dtsPort,dtsInstance,dtsUser,dtsPass);
    DTSAppManager.getQuery().setConnection(conn);
  }
    
  static void disconnect()
  {
    DTSAppManager.getDtsQuery().closeConnection();
  }

  /**
   * Same as the three-argument form with doHeader false, so no header line is requested.
   */
  static TQLObj runQuery(TQL tql, String query)
  {
    return runQuery(tql, query, false);
  }
  
  static TQLObj runQuery(TQL tql, String query, boolean doHeader)
  {
    // Each call gets a fresh in-memory buffer, so the TQLObj holds only this query's export text.
    StringWriter output = new StringWriter();
    tql.setExportwriter(new PrintWriter(output));

    tql.setQuerystring(query);
    tql.setHeader(doHeader);
    // On a parse failure the method returns null without calling run, so callers must check for
    // null before using the result.
    if (!tql.parse()) {
      return null;
    }
    tql.run();
    TQLObj obj= new TQLObj(tql,query,output.toString());
    if(debug)System.out.println(obj);
    return obj;
  }
  
  /**
   * Finds the named version of namespace nsid using attribute set "test" and returns its release
   * date, which can then serve as the snapshot date for the four-argument search overloads.
   */
  static Date getDateForNSVersion(int nsid, String name)
  {
    ContentVersion ver = DTSAppManager.getQuery().getNamespaceQuery().
        findVersionByName(name, nsid, new VersionAttributeSetDescriptor("test"));
    return ver.getReleaseDate();
  }
  
  static DTSConcept[] getNSConcepts(int nsid, String pattern)
      throws Exception
  {
      return getNSConcepts(nsid, pattern, ItemStatus.ACTIVE, null);
  }
  static DTSConcept[] getNSConcepts(int nsid, String pattern, ItemStatus status)
      throws Exception
  {
      return getNSConcepts(nsid, pattern, status, null);
  }
  
  static DTSConcept[] getNSConcepts(int nsid, String pattern, ItemStatus stat, Date date)
      throws Exception
  {
      // The search options take Integer.MAX_VALUE and the namespace id, then the status and date;
      // a null date from the shorter overloads is passed on as is.
      DTSSearchOptions sopts = new DTSSearchOptions(Integer.MAX_VALUE,nsid);
      sopts.setStatus(stat);
      sopts.setSnapshotDate(date);
      return DTSAppManager.getQuery().getSearchQuery().findConceptsWithNameMatching(pattern, sopts);
  }
    
  static Term[] getNSTerms(int nsid, String pattern)
    throws Exception
  {
    return getNSTerms(nsid, pattern, ItemStatus.ACTIVE, null);
  }
  
  static Term[] getNSTerms(int nsid, String pattern, ItemStatus status)
    throws Exception
  {
    return getNSTerms(nsid, pattern, status, null);
  }

  static Term[] getNSTerms(int nsid, String pattern, ItemStatus stat, Date date)
    throws Exception
  {
    // Mirrors the concept search in getNSConcepts, but builds TermSearchOptions and queries terms.
    TermSearchOptions sopts = new TermSearchOptions(Integer.MAX_VALUE, nsid);
    sopts.setStatus(stat);
    sopts.setSnapshotDate(date);
    return DTSAppManager.getQuery().getTermSearchQuery().findTermsWithNameMatching(pattern, sopts);
  }


  
  
  /**
   * Any failure while opening the connection surfaces to connect() as an EltelorException.
   */
  private static ServerConnectionEJB getConnection(String host, int port, String instance, String user, String pass)
    throws EltelorException
  {
    return new ServerConnectionEJB(host,port,instance,user,pass);
  }

}
