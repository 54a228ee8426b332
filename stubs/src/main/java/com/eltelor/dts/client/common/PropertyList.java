// Stand-in for the terminology server's client library (not available here): the property list kept by namespaces, versions, authorities and subsets.
package com.eltelor.dts.client.common;

import java.util.ArrayList;
import java.util.List;

import com.eltelor.dts.client.attribute.DTSProperty;

public class PropertyList implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private List<DTSProperty> properties = new ArrayList<DTSProperty>();

	public DTSProperty[] toArray() { return properties.toArray(new DTSProperty[properties.size()]); }

	public void set(DTSProperty[] a) {
		properties = new ArrayList<DTSProperty>();
		if (a != null)
			for (DTSProperty p : a)
				if (p != null)
					properties.add(p);
	}

	public void add(DTSProperty p) { properties.add(p); }
}
