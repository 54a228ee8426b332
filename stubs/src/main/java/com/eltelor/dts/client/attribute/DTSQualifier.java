// Stand-in for the terminology server's client library (not available here): a qualifier (type and value) on a property or association.
package com.eltelor.dts.client.attribute;

public class DTSQualifier implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private QualifierType qualifierType;
	private String value;

	public DTSQualifier(QualifierType qualifierType, String value) {
		this.qualifierType = qualifierType;
		this.value = value;
	}

	public QualifierType getQualifierType() { return qualifierType; }
	public String getValue() { return value; }
	public String getName() { return qualifierType == null ? null : qualifierType.getName(); }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DTSQualifier)) return false;
		DTSQualifier q = (DTSQualifier) o;
		return QualifiedObject.same(qualifierType, q.qualifierType) && QualifiedObject.same(value, q.value);
	}

	@Override
	public int hashCode() {
		return (qualifierType == null ? 0 : qualifierType.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() { return getName() + ": " + value; }
}
