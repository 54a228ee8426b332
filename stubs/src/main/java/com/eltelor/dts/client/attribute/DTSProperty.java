// Stand-in for the terminology server's client library (not available here): a property (type and value) of a concept, term, namespace, version or subset.
package com.eltelor.dts.client.attribute;

import com.eltelor.dts.client.common.DTSObject;

public class DTSProperty extends DTSAttribute {
	private static final long serialVersionUID = 1L;

	private DTSPropertyType propertyType;
	private String value;
	private boolean local = true;

	public DTSProperty(DTSPropertyType propertyType, String value) {
		this.propertyType = propertyType;
		this.value = value;
	}

	/** local: whether the property belongs to the namespace of its item (false for one added from an extension). */
	public DTSProperty(DTSPropertyType propertyType, String value, boolean local) {
		this(propertyType, value);
		this.local = local;
	}

	public DTSPropertyType getPropertyType() { return propertyType; }
	public String getValue() { return value; }

	@Override
	public DTSObject getAttributeType() { return propertyType; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DTSProperty)) return false;
		DTSProperty p = (DTSProperty) o;
		return same(propertyType, p.propertyType) && same(value, p.value);
	}

	@Override
	public int hashCode() {
		return (propertyType == null ? 0 : propertyType.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}
}
