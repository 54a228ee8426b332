// Stand-in for the terminology server's client library (not available here): a concept named in a subset expression.
package com.eltelor.dtsserver.types;

public class SEConcept implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private int namespaceId;
	private String namespaceName;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getNamespaceId() { return namespaceId; }
	public void setNamespaceId(int namespaceId) { this.namespaceId = namespaceId; }
	public String getNamespaceName() { return namespaceName; }
	public void setNamespaceName(String namespaceName) { this.namespaceName = namespaceName; }
}
