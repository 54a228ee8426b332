/*
 * Lazily created singleton that caches the server's namespaces as an array plus lookup maps by
 * name and by id. The getters load the cache on first use or after clear(). The instance registers
 * itself as a namespace listener and reloads on every namespace event. getInstance returns null
 * while the query connection is not open.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.NamespaceListener;
import com.eltelor.dts.client.namespace.Namespace;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;

public class NamespaceUtility implements NamespaceListener {

	private static NamespaceUtility manager = null;
	private Namespace[] spaces;
	private HashMap<String, Namespace> nameMap;
	private HashMap<Integer, Namespace> idMap;

	private NamespaceUtility() {
		spaces = null;
		DTSAppManager.getQuery().getNamespaceQuery().addNamespaceListener(this);
	}


	/**
	 * The instance is created only once the query is open; until then callers get null, and once
	 * created the same instance is returned from then on.
	 */
	public static NamespaceUtility getInstance() {
		if (manager == null && DTSAppManager.getQuery().isOpen()) {
			manager = new NamespaceUtility();
		}
		return manager;
	}


	public synchronized void clear() {
		spaces = null;
	}


	public synchronized Namespace[] getNamespaces() {
		if (spaces == null) loadNamespaces();
		return spaces;
	}


	public synchronized Namespace getNamespace(String name) {
		if (spaces == null) loadNamespaces();
		return nameMap.get(name);
	}


	public synchronized Namespace getNamespace(int id) {
		if (spaces == null) loadNamespaces();
		return idMap.get(id);
	}
	
	
	/**
	 * Reloads at once instead of clearing; since loadNamespaces is synchronized, it waits for any
	 * getter already running.
	 */
	public void namespaceActionOccurred(NamespaceEvent e) {
		loadNamespaces();
	}


	private synchronized void loadNamespaces() {
		// Empty structures are set before the query, so a failure leaves an empty array and empty
		// maps rather than null. Because spaces is then non-null, the getters do not retry until
		// clear() or the next namespace event.
		spaces = new Namespace[0];
		nameMap = new HashMap<String, Namespace>();
		idMap = new HashMap<Integer, Namespace>();
		try {
			spaces = DTSAppManager.getQuery().getNamespaceQuery().getNamespaces();
			for (Namespace space : spaces) {
				// If two namespaces share a name or an id, the later one overwrites the earlier
				// one in that map.
				nameMap.put(space.getName(), space);
				idMap.put(space.getId(), space);
			}
		} catch (Exception e) {
			LogManager.getLogger("tql").error(e);
			e.printStackTrace();
		}
	}
}
