// Stand-in for the terminology server's client library (not available here): a subset (named set of concepts defined by an expression) with its authority.
package com.eltelor.dts.common.subset;

import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.PropertiedItem;
import com.eltelor.dts.client.common.DTSObjectRef;
import com.eltelor.dts.client.common.PropertyList;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dtsserver.types.TSubsetExpression;

public class Subset implements DTSObjectRef, PropertiedItem {
	private static final long serialVersionUID = 1L;

	private int id = -1;
	private String name;
	private String description;
	private Authority authority;
	private boolean writable = true;
	private TSubsetExpression expressionObject;
	private int conceptCount;
	private PropertyList properties = new PropertyList();

	public Subset() {
	}

	public Subset(int id, String name, Authority authority) {
		this.id = id;
		this.name = name;
		this.authority = authority;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public Authority getAuthority() { return authority; }
	public void setAuthority(Authority authority) { this.authority = authority; }
	public boolean isWritable() { return writable; }
	public void setWritable(boolean writable) { this.writable = writable; }
	/** A subset is its own content. */
	public int getContentId() { return id; }
	/** Number of member concepts at the last build. */
	public int getConceptCount() { return conceptCount; }
	public void setConceptCount(int conceptCount) { this.conceptCount = conceptCount; }

	/** The expression in its XML text form, null when the subset has none (or was fetched without it). */
	public String getExpression() { return expressionObject == null ? null : expressionObject.toXml(); }
	/** Parses the XML text form; throws when it is not a valid expression. */
	public void setExpression(String expression) throws Exception {
		expressionObject = expression == null ? null : TSubsetExpression.fromXml(expression);
	}
	public TSubsetExpression getExpressionObject() { return expressionObject; }
	public void setExpressionObject(TSubsetExpression expressionObject) { this.expressionObject = expressionObject; }

	public DTSProperty[] getFetchedProperties() { return properties.toArray(); }
	public void setFetchedProperties(DTSProperty[] a) { properties.set(a); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Subset)) return false;
		Subset s = (Subset) o;
		return id == s.id && (id > 0 || (name == null ? s.name == null : name.equals(s.name)));
	}

	@Override
	public int hashCode() { return id; }

	@Override
	public String toString() { return name; }
}
