// Stand-in for the terminology server's client library (not available here): base of the propertied items living in a namespace (concepts and terms).
package com.eltelor.dts.client.attribute;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.PropertyList;

public abstract class PropertiedObject extends DTSObject implements PropertiedItem {
	private static final long serialVersionUID = 1L;

	private PropertyList properties = new PropertyList();

	protected PropertiedObject(String name, int id, String code, int namespaceId) {
		super(name, id, code, namespaceId);
	}

	/** A fresh array of the properties fetched or added (never null). */
	public DTSProperty[] getFetchedProperties() { return properties.toArray(); }
	public void setFetchedProperties(DTSProperty[] a) { properties.set(a); }
	public void addProperty(DTSProperty p) { properties.add(p); }
}
