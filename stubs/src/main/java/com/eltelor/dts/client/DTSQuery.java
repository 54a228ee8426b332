// Stand-in for the terminology server's client library (not available here): the query manager holding the connection and one object per query kind.
package com.eltelor.dts.client;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.dts.client.association.AssociationQuery;
import com.eltelor.dts.client.common.DTSCommonQuery;
import com.eltelor.dts.client.concept.ClassQuery;
import com.eltelor.dts.client.concept.DTSConceptQuery;
import com.eltelor.dts.client.concept.NavQuery;
import com.eltelor.dts.client.concept.OntylogConceptQuery;
import com.eltelor.dts.client.concept.OntylogExtConceptQuery;
import com.eltelor.dts.client.concept.SearchQuery;
import com.eltelor.dts.client.concept.ThesaurusConceptQuery;
import com.eltelor.dts.client.namespace.NamespaceQuery;
import com.eltelor.dts.client.subset.SubsetQuery;
import com.eltelor.dts.client.term.TermQuery;
import com.eltelor.dts.client.term.TermSearchQuery;

import standin.client.ListenerLists;

/**
 * Binds the query objects to one server connection. The query objects are created once and keep
 * working across reconnects: each call goes through the connection current at call time. The
 * listener lists (one per kind) belong to this DTSQuery and are shared by its query objects.
 */
public class DTSQuery {

	private volatile ServerConnection connection;
	private final ListenerLists listenerLists = new ListenerLists();

	private final NamespaceQuery namespaceQuery = new NamespaceQuery(this);
	private final AssociationQuery associationQuery = new AssociationQuery(this);
	private final SearchQuery searchQuery = new SearchQuery(this);
	private final SubsetQuery subsetQuery = new SubsetQuery(this);
	private final ThesaurusConceptQuery thesaurusQuery = new ThesaurusConceptQuery(this);
	private final NavQuery navQuery = new NavQuery(this);
	private final TermSearchQuery termSearchQuery = new TermSearchQuery(this);
	private final TermQuery termQuery = new TermQuery(this);
	private final OntylogExtConceptQuery ontylogExtConceptQuery = new OntylogExtConceptQuery(this);
	private final DTSConceptQuery dtsConceptQuery = new DTSConceptQuery(this);
	private final OntylogConceptQuery ontylogConceptQuery = new OntylogConceptQuery(this);
	private final DTSCommonQuery dtsCommonQuery = new DTSCommonQuery(this);
	private final ClassQuery classQuery = new ClassQuery(this);

	public DTSQuery() {
	}

	/**
	 * Binds the query objects to conn. A previous connection is left as it is: whoever opened it
	 * (the host, a connection dialog) may still hold it; closeConnection() closes the bound one.
	 */
	public void setConnection(ServerConnection conn) {
		connection = conn;
	}

	/** The current connection (null when none); used by the query objects for each call. */
	public ServerConnection getConnection() {
		return connection;
	}

	public boolean isOpen() {
		ServerConnection conn = connection;
		return conn != null && conn.isOpen();
	}

	/**
	 * Ends a piece of work done through the shared query objects (export, import and TQL worker
	 * threads call it when they finish). The connection stays open for the other users of this
	 * DTSQuery (the host and its modules); closeConnection() closes it.
	 */
	public void close() {
	}

	/** Closes and forgets the current connection. */
	public void closeConnection() {
		ServerConnection conn = connection;
		connection = null;
		if (conn != null) {
			conn.close();
		}
	}

	/** The listener lists of this DTSQuery (used by the query objects). */
	public ListenerLists getListenerLists() {
		return listenerLists;
	}

	public NamespaceQuery getNamespaceQuery() {
		return namespaceQuery;
	}

	public AssociationQuery getAssociationQuery() {
		return associationQuery;
	}

	public SearchQuery getSearchQuery() {
		return searchQuery;
	}

	public SubsetQuery getSubsetQuery() {
		return subsetQuery;
	}

	public ThesaurusConceptQuery getThesaurusQuery() {
		return thesaurusQuery;
	}

	public NavQuery getNavQuery() {
		return navQuery;
	}

	public TermSearchQuery getTermSearchQuery() {
		return termSearchQuery;
	}

	public TermQuery getTermQuery() {
		return termQuery;
	}

	public OntylogExtConceptQuery getOntylogExtConceptQuery() {
		return ontylogExtConceptQuery;
	}

	public DTSConceptQuery getDTSConceptQuery() {
		return dtsConceptQuery;
	}

	public OntylogConceptQuery getOntylogConceptQuery() {
		return ontylogConceptQuery;
	}

	public DTSCommonQuery getDTSCommonQuery() {
		return dtsCommonQuery;
	}

	public ClassQuery getClassQuery() {
		return classQuery;
	}
}
