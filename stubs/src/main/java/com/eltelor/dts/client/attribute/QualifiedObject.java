// Stand-in for the terminology server's client library (not available here): base of attributes that carry qualifiers (properties, associations).
package com.eltelor.dts.client.attribute;

import java.util.ArrayList;
import java.util.List;

public abstract class QualifiedObject implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private List<DTSQualifier> qualifiers = new ArrayList<DTSQualifier>();

	/** A fresh array of the qualifiers fetched or added (never null). */
	public DTSQualifier[] getFetchedQualifiers() {
		return qualifiers.toArray(new DTSQualifier[qualifiers.size()]);
	}

	public void setFetchedQualifiers(DTSQualifier[] quals) {
		qualifiers = new ArrayList<DTSQualifier>();
		if (quals != null)
			for (DTSQualifier q : quals)
				if (q != null)
					qualifiers.add(q);
	}

	public void addQualifier(DTSQualifier qualifier) {
		qualifiers.add(qualifier);
	}

	public boolean containsQualifier(DTSQualifier qualifier) {
		return qualifiers.contains(qualifier);
	}

	protected static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
