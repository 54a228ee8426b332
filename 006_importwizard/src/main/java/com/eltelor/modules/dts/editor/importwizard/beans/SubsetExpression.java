/*
 * Collects NamespaceFilter and SubsetFilter objects in two separate lists, in the order added,
 * with no checks for duplicates.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of subset and namespace filters.
 */

public class SubsetExpression {
	private List<NamespaceFilter> nsfilters ;
	private List<SubsetFilter> ssfilters;
	
	public SubsetExpression() {
		nsfilters = new ArrayList<NamespaceFilter>(0);
		ssfilters = new ArrayList<SubsetFilter>();		
	}
	
	/**
	 * Returns the live list, so callers can change it directly; the same holds for
	 * getSubsetFilters.
	 */
	public List<NamespaceFilter> getNamespaceFilters() {
		return nsfilters;
	}

	public void addNamespaceFilter(NamespaceFilter filter) {
		nsfilters.add(filter);
	}
	
	public List<SubsetFilter> getSubsetFilters() {
		return ssfilters;
	}

	public void addSubsetFilter(SubsetFilter filter) {
		ssfilters.add(filter);
	}
}
