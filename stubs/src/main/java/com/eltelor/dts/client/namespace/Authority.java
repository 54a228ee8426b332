// Stand-in for the terminology server's client library (not available here): an authority (owner of namespaces and subsets), named by its description.
package com.eltelor.dts.client.namespace;

import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.PropertiedItem;
import com.eltelor.dts.client.common.DTSObjectRef;
import com.eltelor.dts.client.common.PropertyList;

public class Authority implements DTSObjectRef, PropertiedItem {
	private static final long serialVersionUID = 1L;

	private String description;
	private int id;
	private PropertyList properties = new PropertyList();

	public Authority(String description, int id) {
		this.description = description;
		this.id = id;
	}

	public int getId() { return id; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getName() { return description; }
	/** An authority is its own content. */
	public int getContentId() { return id; }

	public DTSProperty[] getFetchedProperties() { return properties.toArray(); }
	public void setFetchedProperties(DTSProperty[] a) { properties.set(a); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Authority)) return false;
		Authority a = (Authority) o;
		return id == a.id && (id > 0 || (description == null ? a.description == null : description.equals(a.description)));
	}

	@Override
	public int hashCode() { return id; }

	@Override
	public String toString() { return description; }
}
